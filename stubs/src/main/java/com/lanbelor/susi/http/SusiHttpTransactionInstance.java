// Stand-in for the SUSI service framework: one HTTP request to a service.
package com.lanbelor.susi.http;

import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.soap.QuareTec;

public class SusiHttpTransactionInstance extends SusiTransactionInstance {

	public SusiHttpTransactionInstance(SusiHttpService service, SusiHttpTransactionData data, QuareTec stl) {
		super(service, data, stl);
	}

	@Override
	public SusiHttpTransactionData data() {
		return (SusiHttpTransactionData) super.data();
	}
}
