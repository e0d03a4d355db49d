// Stand-in for the SUSI service framework, client side: posts a SOAP 1.2 message to its
// endpoint's url through SAAJ and hands the response's attachments to its
// AttachmentStreamHandler. Messages it builds pass the STL config's SoapContentProcessors, which
// write their context headers.
package com.lanbelor.susi.soap;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.soap.msg.AttachmentStreamHandler;
import com.lanbelor.translog.log.msg.STLMsgBase;
import com.lanbelor.translog.soap.QuareTec;
import com.lanbelor.translog.soap.QuareTecMsgCreatorCallBack;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.MimeHeader;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class SusiSoapClient {

	/**
	 * a received response
	 */
	public record SoapRsp(SOAPMessage soap) {
	}

	private final WSE wse;
	private final QuareTec log;
	private AttachmentStreamHandler attachmentStreamHandler = null;

	/**
	 * @param assertions WS-Security assertions, not sent by this stand-in
	 */
	public SusiSoapClient(WSE wse, Element[] assertions, QuareTec log) throws SException {
		if (wse == null || wse.url() == null)
			throw new SException(SExceptionInfo.UnableToAccessConfigEntry, "no url for the soap client", String.valueOf(wse));
		this.wse = wse;
		this.log = log;
	}

	public WSE wse() {
		return wse;
	}

	public void setAttachmentStreamHandler(AttachmentStreamHandler attachmentStreamHandler) {
		this.attachmentStreamHandler = attachmentStreamHandler;
	}

	/**
	 * sends the element as body of a new message with the given WS-Addressing action
	 */
	public SoapRsp processSoap(Element bodyRoot, String action) throws Exception {
		SOAPMessage rq = new SoapMessageCreator(new QuareTecMsgCreatorCallBack(log, true))
				.createSoap(new SoapParameter(new SoapEndpoint(wse, SOAPConstants.SOAP_1_2_PROTOCOL), action), bodyRoot.getOwnerDocument());
		return new SoapRsp(processSoap(rq));
	}

	/**
	 * @throws SoapFaultException when the response is a fault
	 */
	public SOAPMessage processSoap(SOAPMessage rq) throws SOAPException, SoapFaultException {
		log.debug("SusiSoapClient - post to " + wse.url());
		long start = System.currentTimeMillis();
		SOAPMessage rsp;
		SOAPConnection con = SOAPConnectionFactory.newInstance().createConnection();
		try {
			rsp = con.call(rq, wse.url());
		} finally {
			con.close();
			if (log instanceof STLMsgBase)
				((STLMsgBase) log).addCommunicationPartTime(System.currentTimeMillis() - start);
		}
		if (rsp.getSOAPBody().hasFault())
			throw new SoapFaultException(rsp.getSOAPBody().getFault().getFaultString());
		if (attachmentStreamHandler != null) {
			for (Iterator<AttachmentPart> it = rsp.getAttachments(); it.hasNext();) {
				AttachmentPart part = it.next();
				Map<String, String> headers = new HashMap<>();
				for (Iterator<MimeHeader> h = part.getAllMimeHeaders(); h.hasNext();) {
					MimeHeader mh = h.next();
					headers.put(mh.getName(), mh.getValue());
				}
				String contentID = part.getContentId();
				try {
					OutputStream out = attachmentStreamHandler.startStreamAttachment(rsp, headers, contentID);
					try (InputStream in = part.getRawContent()) {
						in.transferTo(out);
						attachmentStreamHandler.endStreamAttachment(rsp, headers, out, contentID);
					} catch (Exception e) {
						attachmentStreamHandler.errorStreamAttachment(rsp, headers, out, contentID, e);
					}
				} catch (Exception e) {
					throw new SOAPException(e);
				}
			}
		}
		return rsp;
	}
}
