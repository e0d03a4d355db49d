/*
 * Extends the STL log interface with calls that attach an HTTP servlet request, or a SOAP request
 * or response, as named content and return the created content object. stlForThread is narrowed to
 * return QuareTec, so a per-thread log keeps these calls.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;
import com.lanbelor.translog.soap.contents.QuareTecBaseContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.soap.SOAPMessage;

public interface QuareTec extends STL {
	
	public STLHttpRqContent addHttpRequest(HttpServletRequest servletRq, String contentName);
	public QuareTecBaseContent addSoapRequest(SOAPMessage soapRq, String contentName);
	public QuareTecBaseContent addSoapRequest(SOAPMessage soapRq, String knownAction, String contentName);
	
	public QuareTecBaseContent addSoapResponse(SOAPMessage soapRsp, String contentName);
	
	@Override
	public QuareTec stlForThread(String className, String method);
}
