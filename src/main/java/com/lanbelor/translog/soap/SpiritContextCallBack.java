/*
 * Carries an STL's context ID across SOAP calls in a "context" element of the SOAP header. On the
 * sending side (add true), it makes sure the STL has a context ID and writes that ID into a new
 * context element. On the receiving side, it reads the ID from the first such element into the
 * STL, or generates a new one. The namespace, prefix and two flags come from configuration in
 * afterInitCS, which has to run before handleContent so that namespace and prefix are set.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.translog.log.cfg.STLContentHandler;
import com.lanbelor.translog.log.msg.STL;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import java.util.UUID;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * adds the STL contextID as context element to the SOAPHeader, or reads it from there
 * 
 * configuration attributes 
 *   addMustUnderstand (default false), generateSOAPMsgIDIfNotFound (default false),
 *   namespace (default com.lanbelor.transaction.ctx), prefix (default stctx)
 */
public class SpiritContextCallBack extends STLContentHandler<SOAPMessage>{
	private static final long serialVersionUID = -2024616435760019025L;
	
	private boolean addMustUnderstand = false;
	private boolean generateSOAPMsgIDIfNotFound = false;
	private String namespace = null;
	private String prefix = null;
	
	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		addMustUnderstand = getAttrValBool("addMustUnderstand", false);
		generateSOAPMsgIDIfNotFound = getAttrValBool("generateSOAPMsgIDIfNotFound", false);
		namespace = getAttrVal("namespace", "com.lanbelor.transaction.ctx");
		prefix = getAttrVal("prefix", "stctx");
	}
	
	@Override
	public void handleContent(SOAPMessage content, STL stl, boolean add) throws Exception {
		stl.trace("SpiritContextCallBack - start handleContent - is add: " + add);
		
		// msgID is used only on the receiving side, as the STL's context reference ID; a null
		// result is replaced by a random UUID.
		String msgID = QuareTecUtil.getSOAPHeaderMsgID(content.getSOAPHeader(), !generateSOAPMsgIDIfNotFound);
		if (msgID == null)
			msgID = UUID.randomUUID().toString();
		
		if (add) {
			// An outgoing message gets a new "urn:uuid:" ID when the STL has no ID or an empty
			// one.
			if (stl.contextID() == null || stl.contextID().isEmpty()) {
				stl.contextID("urn:uuid:"+UUID.randomUUID());
				stl.debug("SpiritContextCallBack generate new STL contextID: " + stl.contextID());
			}
			
			stl.debug("SpiritContextCallBack - add - contextID: " + stl.contextID() + ", using prefix: " + prefix + ", namespace: " + namespace + ", addMustUnderstand: " + addMustUnderstand);
			
			SOAPHeader soapHeader = content.getSOAPHeader();
			soapHeader.addNamespaceDeclaration(prefix, namespace);
			
			SOAPElement context = soapHeader.addChildElement("context", prefix);
			// Declares the WS-Context namespace as the default namespace on the context element.
			context.addNamespaceDeclaration("", "http://docs.oasis-open.org/ws-caf/2005/10/wsctx");
			
			if (addMustUnderstand) {
				// The mustUnderstand attribute is placed in the SOAP 1.2 envelope namespace with
				// the prefix env.
				context.addAttribute(new QName("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand", "env"), "1");
			}
			
			SOAPElement contextid = context.addChildElement("context-identifier");
			contextid.setTextContent(stl.contextID());
			
			stl.debug("SpiritContextCallBack add "+namespace+":context context-identifier " + stl.contextID() + " to SOAPHeader");
		} else {
			// Here only a null ID counts as unset, unlike the add branch, which also replaces an
			// empty one.
			if (stl.contextID() != null) {
				stl.debug("SpiritContextCallBack - contextID already set: " + stl.contextID() + ", do not overwrite");
				return;
			}
			
			NodeList nl = null;
			int len = 0;
			if (content != null && content.getSOAPHeader() != null) {
				nl = content.getSOAPHeader().getElementsByTagNameNS(namespace, "context");
				len = nl.getLength();
			}
			
			if (len == 0) {
				stl.contextID("urn:uuid:"+UUID.randomUUID());
				stl.debug("SpiritContextCallBack did not receive "+namespace+":context in the SOAPHeader - generate new STL contextID: " + stl.contextID());
			} else {
				// Only the first context element is read, even when the header holds several.
				Element elem = (Element)nl.item(0);
				stl.contextID(QuareTecUtil.getSingleElemTextContent("http://docs.oasis-open.org/ws-caf/2005/10/wsctx", "context-identifier", elem, true, true));
				stl.contextRefID(msgID);
				stl.debug("SpiritContextCallBack receive "+namespace+":context set context-identifier " + stl.contextID() + " to STL contextID");
			}
		}
	}
}
