// Stand-in for the SUSI service framework: a SOAP service. The HTTP request and the SOAP request
// and response go into the transaction's log; an SException of a handler, or no response at
// all, is answered with a SOAP fault.
package com.lanbelor.susi.soap;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.translog.soap.QuareTec;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPMessage;

import java.util.Enumeration;

public class SusiSoapService extends SusiHttpService {

	private static final long serialVersionUID = 1L;

	@Override
	protected void handle(HttpServletRequest rq, HttpServletResponse rsp, QuareTec stl) throws Exception {
		STLHttpRqContent rqContent = stl.addHttpRequest(rq, null);
		MimeHeaders headers = new MimeHeaders();
		for (Enumeration<String> e = rq.getHeaderNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			headers.addHeader(name, rq.getHeader(name));
		}
		SOAPMessage soapRq = MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(headers, rq.getInputStream());
		stl.addSoapRequest(soapRq, null);
		SusiSoapTransactionData data = new SusiSoapTransactionData(rq, rsp, rqContent, soapRq);
		SOAPMessage soapRsp;
		try {
			runHandlers(new SusiSoapTransactionInstance(this, data, stl));
			if (data.soapRsp() == null)
				throw new SException(SExceptionInfoSoap.UnableToProcessHttpRq, "no handler answered the request", buildCfgHierarchyInfo());
			soapRsp = data.soapRsp();
		} catch (SException e) {
			stl.error(e);
			soapRsp = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
			soapRsp.getSOAPBody().addFault(SOAPConstants.SOAP_RECEIVER_FAULT, e.getMessage());
			rsp.setStatus(500);
		}
		stl.addSoapResponse(soapRsp, null);
		if (soapRsp.saveRequired())
			soapRsp.saveChanges();
		rsp.setContentType(soapRsp.getMimeHeaders().getHeader("Content-Type")[0]);
		soapRsp.writeTo(rsp.getOutputStream());
	}
}
