/*
 * Helpers shared by the SOAP logging tests. useConfig points the stl.config system property at a
 * freshly written config file. message builds a SOAP 1.2 message for a given WS-Addressing action
 * and XML body. request fakes a servlet request with a dynamic proxy.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Configs, messages and HTTP requests for the SOAP logging tests.
 */
class SoapTestSupport {

	/**
	 * One factory for all tests. Each test takes its own logger from it through instantiate with
	 * its own action.
	 */
	static final STLFacSoap FAC = new STLFacSoap(STLType.Backend, STLDevice.SpiritXDS, STLActor.XdsRegistryProxy, new STLActorInstance("i"),
			new STLAction("a"), STLCurrentThreadPolicy.SingleInstanceOnThread);

	/**
	 * Overwrites any STLConfig.xml already in dir. The property keeps the path exactly as given.
	 */
	static void useConfig(File dir, String stlConfig) throws Exception {
		File cfg = new File(dir, "STLConfig.xml");
		Files.write(cfg.toPath(), stlConfig.getBytes(StandardCharsets.UTF_8));
		System.setProperty("stl.config", cfg.getPath());
	}

	static SOAPMessage message(String action, String body, SoapMsgCreatorCallBack callBack) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return new SoapMessageCreator(callBack).createSoap(
				new SoapParameter(new SoapEndpoint(new WSEImpl("http://localhost:1/stl"), SOAPConstants.SOAP_1_2_PROTOCOL), action),
				dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * a POST from the peer with the given headers
	 */
	static HttpServletRequest request(String peer, String url, Map<String, String> headers) {
		// Only the methods named below answer. getHeader is an exact, case-sensitive map lookup,
		// and any method not listed returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(SoapTestSupport.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> switch (m.getName()) {
				case "getRemoteHost", "getRemoteAddr" -> peer;
				case "getRequestURL" -> new StringBuffer(url);
				case "getMethod" -> "POST";
				case "getProtocol" -> "HTTP/1.1";
				case "getContextPath" -> "/stl";
				case "getContentType" -> "application/soap+xml";
				case "getContentLength" -> 0;
				case "getHeader" -> headers.get(args[0]);
				case "getHeaderNames" -> Collections.enumeration(headers.keySet());
				case "getAttributeNames" -> Collections.emptyEnumeration();
				default -> null;
				});
	}
}
