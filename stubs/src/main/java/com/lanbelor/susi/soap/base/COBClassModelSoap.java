// Stand-in for the SUSI service framework: the element names of SOAP services.
package com.lanbelor.susi.soap.base;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.soap.SusiSoapService;

public class COBClassModelSoap {

	static {
		COBClassModel.instance().addClassDef("SoapService", SusiSoapService.class, "SOAP service");
	}

	public static void init() {
	}
}
