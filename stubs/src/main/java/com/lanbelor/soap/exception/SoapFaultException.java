// Stand-in for the maker's SOAP library: a SOAP fault received as response.
package com.lanbelor.soap.exception;

public class SoapFaultException extends Exception {

	private static final long serialVersionUID = 1L;

	public SoapFaultException(String faultString) {
		super(faultString);
	}
}
