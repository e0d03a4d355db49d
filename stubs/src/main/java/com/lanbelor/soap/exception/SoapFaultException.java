// Stand-in for the maker's SOAP library: a SOAP fault received as response.
package com.lanbelor.soap.exception;

import jakarta.xml.soap.SOAPMessage;

public class SoapFaultException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient SOAPMessage fault;

	public SoapFaultException(String faultString, SOAPMessage fault) {
		super(faultString);
		this.fault = fault;
	}

	public SOAPMessage fault() {
		return fault;
	}
}
