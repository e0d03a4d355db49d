/*
 * A QuareTec log built on STLSysOut that records HTTP requests and SOAP messages as content, with
 * default names when contentName is null. Unlike the configured implementation it does not consult
 * any config and stores every SOAP message as QuareTecTxtContent, flagged true for requests and
 * false for responses.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;
import com.lanbelor.translog.soap.contents.QuareTecBaseContent;
import com.lanbelor.translog.soap.contents.QuareTecTxtContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.soap.SOAPMessage;

public class QuareTecSysOut extends STLSysOut implements QuareTec {

	public QuareTecSysOut() {
	}

	public QuareTecSysOut(STLShouldLog shouldLog) {
		super(shouldLog);
	}

	/**
	 * Same rule as the configured implementation: a null contentName becomes HttpRequest.
	 */
	@Override
	public STLHttpRqContent addHttpRequest(HttpServletRequest servletRq, String contentName) {
		STLHttpRqContent rq = new STLHttpRqContent(servletRq, contentName != null ? contentName : "HttpRequest");
		addRequestContent(rq);
		return rq;
	}

	@Override
	public QuareTecBaseContent addSoapRequest(SOAPMessage soapRq, String contentName) {
		QuareTecTxtContent rq;
		rq = new QuareTecTxtContent(soapRq, contentName != null ? contentName : "SoapRequest", true);
		addRequestContent(rq);
		return rq;
	}

	@Override
	public QuareTecBaseContent addSoapRequest(SOAPMessage soapRq, String knownAction, String contentName) {
		QuareTecTxtContent rq = new QuareTecTxtContent(soapRq, contentName != null ? contentName : "SoapRequest", knownAction, true);
		addRequestContent(rq);
		return rq;
	}

	@Override
	public QuareTecBaseContent addSoapResponse(SOAPMessage soapRsp, String contentName) {
		// Stored through addResponseContent so it lands on the response side of the log.
		QuareTecTxtContent rsp = new QuareTecTxtContent(soapRsp, contentName != null ? contentName : "SoapResponse", false);
		addResponseContent(rsp);
		return rsp;
	}

	/**
	 * Builds a new instance through the no-argument constructor, independent of this one.
	 */
	@Override
	public QuareTec stlForThread(String className, String threadName) {
		return new QuareTecSysOut();
	}

}
