// Stand-in for the maker's SOAP library: called around saveChanges of a created message.
package com.lanbelor.soap;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

public interface SoapMsgCreatorCallBack {

	public void beforeSaveChanges(SOAPMessage msg) throws SOAPException;

	public void afterSaveChanges(SOAPMessage msg) throws SOAPException;
}
