// Stand-in for the SUSI service framework: a SOAP request and the response a handler sets. The
// response is a SOAP 1.2 message whose headers the STL config's SoapContentProcessors write
// too, with WS-Addressing RelatesTo the request's MessageID, and with the attachments given.
package com.lanbelor.susi.soap;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.QuareTec;
import com.lanbelor.translog.soap.QuareTecMsgCreatorCallBack;
import com.lanbelor.translog.soap.QuareTecUtil;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.util.List;

import org.w3c.dom.Element;

public class SusiSoapTransactionData extends SusiHttpTransactionData {

	private final SOAPMessage soapRq;
	private SOAPMessage soapRsp = null;

	public SusiSoapTransactionData(HttpServletRequest httpRq, HttpServletResponse httpRsp, STLHttpRqContent httpRqContent, SOAPMessage soapRq) {
		super(httpRq, httpRsp, httpRqContent);
		this.soapRq = soapRq;
	}

	public SOAPMessage soapRsp() {
		return soapRsp;
	}

	public Element soapRqBodyRootElem() throws SException {
		try {
			return QuareTecUtil.getBodyRootElem(soapRq);
		} catch (SOAPException e) {
			throw new SException(SExceptionInfoSoap.UnableToGetRootElemFromSoapBody, "soap request", e);
		}
	}

	public void createSetSoapRsp(Element rsp, STL stl) throws SException {
		createSetSoapRsp(rsp, stl, List.of());
	}

	public void createSetSoapRsp(Element rsp, STL stl, List<SoapAttachment> attachments) throws SException {
		try {
			String action = QuareTecUtil.getSOAPHeaderAction(soapRq.getSOAPHeader(), false);
			String msgID = QuareTecUtil.getSOAPHeaderMsgID(soapRq.getSOAPHeader(), false);
			SoapMsgCreatorCallBack callBack = new SoapMsgCreatorCallBack() {
				public void beforeSaveChanges(SOAPMessage msg) throws SOAPException {
					if (msgID != null)
						msg.getSOAPHeader().addChildElement("RelatesTo", "wsa").setTextContent(msgID);
					for (SoapAttachment a : attachments) {
						AttachmentPart part = msg.createAttachmentPart(a.dataHandler());
						part.setContentType(a.contentType());
						part.setContentId(a.contentId());
						msg.addAttachmentPart(part);
					}
					new QuareTecMsgCreatorCallBack((QuareTec) stl, true).beforeSaveChanges(msg);
				}

				public void afterSaveChanges(SOAPMessage msg) {
				}
			};
			soapRsp = new SoapMessageCreator(callBack).createSoap(
					new SoapParameter(new SoapEndpoint(new WSEImpl("http://www.w3.org/2005/08/addressing/anonymous"), SOAPConstants.SOAP_1_2_PROTOCOL),
							action + "Response"),
					rsp.getOwnerDocument());
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.UnableToProcessHttpRq, "unable to create the soap response", e);
		}
	}
}
