// Stand-in for the maker's SOAP library: a message of the endpoint's protocol with the
// WS-Addressing Action, MessageID and To headers and the document as body.
package com.lanbelor.soap;

import com.lanbelor.soap.parameter.SoapParameter;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import java.util.UUID;

import org.w3c.dom.Document;

public class SoapMessageCreator {

	private final SoapMsgCreatorCallBack callBack;

	public SoapMessageCreator() {
		this(null);
	}

	public SoapMessageCreator(SoapMsgCreatorCallBack callBack) {
		this.callBack = callBack;
	}

	public SOAPMessage createSoap(SoapParameter param, Document body) throws SOAPException {
		SOAPMessage msg = MessageFactory.newInstance(param.endpoint().protocol()).createMessage();
		SOAPHeader header = msg.getSOAPHeader();
		header.addNamespaceDeclaration("wsa", "http://www.w3.org/2005/08/addressing");
		header.addChildElement("Action", "wsa").setTextContent(param.action());
		header.addChildElement("MessageID", "wsa").setTextContent("urn:uuid:" + UUID.randomUUID());
		header.addChildElement("To", "wsa").setTextContent(param.endpoint().wse().url());
		msg.getSOAPBody().appendChild(msg.getSOAPPart().importNode(body.getDocumentElement(), true));
		if (callBack != null)
			callBack.beforeSaveChanges(msg);
		msg.saveChanges();
		if (callBack != null)
			callBack.afterSaveChanges(msg);
		return msg;
	}
}
