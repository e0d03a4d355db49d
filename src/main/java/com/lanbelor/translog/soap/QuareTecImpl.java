/*
 * Records HTTP and SOAP traffic as request or response content of an STL message. Each SOAP adder
 * picks the content class from the configuration: with a config whose logSoapEnv is set it builds
 * serialized content whose default name ends in -Env, otherwise text content. A null contentName
 * is replaced by a default, and the trailing flag passed to each SOAP content is true for requests
 * and false for responses. stlForThread builds an empty instance and lets the inherited
 * createLogForThread fill it.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STLMsgBase;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLMainType;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;
import com.lanbelor.translog.soap.contents.QuareTecBaseContent;
import com.lanbelor.translog.soap.contents.QuareTecSerializedContent;
import com.lanbelor.translog.soap.contents.QuareTecTxtContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.soap.SOAPMessage;

/**
 * STL message whose main type is always QuareTec.
 */
public class QuareTecImpl extends STLMsgBase implements QuareTec {

	protected QuareTecImpl(STLType type, STLDevice device, STLActor actor,
			STLActorInstance actorInstance, STLAction action, STLCurrentThreadPolicy addToCurrentThreadPolicy) {
		// The main type is fixed to QuareTec. The type argument goes to the sixth super parameter,
		// after action.
		super(STLMainType.QuareTec, device, actor, actorInstance, action, type, addToCurrentThreadPolicy);
	}

	@Override
	public STLHttpRqContent addHttpRequest(HttpServletRequest servletRq, String contentName) {
		STLHttpRqContent rq = new STLHttpRqContent(servletRq, contentName != null ? contentName : "HttpRequest");
		addRequestContent(rq);
		return rq;
	}

	@Override
	public QuareTecBaseContent addSoapRequest(SOAPMessage soapRq, String contentName) {
		QuareTecBaseContent rq = null;
		
		// Example: with cfg() null the result is QuareTecTxtContent named SoapRequest; with
		// logSoapEnv true and contentName null it is QuareTecSerializedContent named
		// SoapRequest-Env.
		if(cfg() != null && cfg().logSoapEnv()) {
			rq = new QuareTecSerializedContent(soapRq, contentName != null ? contentName : "SoapRequest-Env", true);
		}
		else {
			rq = new QuareTecTxtContent(soapRq, contentName != null ? contentName : "SoapRequest", true);
		}
		
		addRequestContent(rq);
		return rq;
	}

	@Override
	public QuareTecBaseContent addSoapRequest(SOAPMessage soapRq, String knownAction, String contentName) {
		QuareTecBaseContent rq = null;
		
		if(cfg() != null && cfg().logSoapEnv()) {
			// knownAction goes to the content unchanged in either branch; the choice of class
			// follows the same rule as the two-argument form.
			rq = new QuareTecSerializedContent(soapRq, contentName != null ? contentName : "SoapRequest-Env", knownAction, true);
		}
		else {
			rq = new QuareTecTxtContent(soapRq, contentName != null ? contentName : "SoapRequest", knownAction, true);
		}
		
		addRequestContent(rq);
		
		return rq;
	}

	@Override
	public QuareTecBaseContent addSoapResponse(SOAPMessage soapRsp, String contentName) {
		QuareTecBaseContent rsp = null;
		
		if(cfg() != null && cfg().logSoapEnv()) {
			rsp = new QuareTecSerializedContent(soapRsp, contentName != null ? contentName : "SoapResponse-Env", false);
		}
		else {
			rsp = new QuareTecTxtContent(soapRsp, contentName != null ? contentName : "SoapResponse", false);
		}
		
		// Responses are stored through addResponseContent, while the three request adders use
		// addRequestContent.
		addResponseContent(rsp);
		return rsp;
	}
	
	/**
	 * Used by stlForThread, which passes the bare instance to createLogForThread to set it up.
	 */
	protected QuareTecImpl() {}

	@Override
	public QuareTec stlForThread(String className, String threadName) {
		QuareTecImpl soap = new QuareTecImpl();
		createLogForThread(className, threadName, soap);
		return soap;
	}

}
