// Stand-in for the SUSI service framework: one SOAP request to a service.
package com.lanbelor.susi.soap;

import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.soap.QuareTec;

public class SusiSoapTransactionInstance extends SusiHttpTransactionInstance {

	public SusiSoapTransactionInstance(SusiSoapService service, SusiSoapTransactionData data, QuareTec stl) {
		super(service, data, stl);
	}

	@Override
	public SusiSoapTransactionData data() {
		return (SusiSoapTransactionData) super.data();
	}
}
