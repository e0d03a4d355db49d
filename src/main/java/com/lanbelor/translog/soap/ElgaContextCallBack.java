/*
 * Handles the context identifier carried in a SOAP header for the STL log, in both directions.
 * When add is true it makes sure the STL has a contextID and writes it into a new ectx:context
 * header block. Otherwise it adopts the identifier from an incoming context block, or generates
 * one, and stores the message's MessageID as the context reference. A missing or empty MessageID
 * throws before either branch, because the lookup is made with errorIfNull set.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.cfg.STLContentHandler;
import com.lanbelor.translog.log.msg.STL;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import java.util.UUID;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ElgaContextCallBack extends STLContentHandler<SOAPMessage> {

	private static final long serialVersionUID = -2024616435760019025L;

	@Override
	public void handleContent(SOAPMessage content, STL stl, boolean add) throws Exception {
		
		stl.trace("ElgaContextCallBack - start handleContent - is add: " + add);
		
		String msgID = QuareTecUtil.getSOAPHeaderMsgID(content.getSOAPHeader(), true);
		
		if(add) {
			
			if(stl.contextID() == null || stl.contextID().isEmpty()) {
				// Generated ids take the form urn:uuid: followed by a random UUID; both a null and
				// an empty id are replaced here.
				stl.contextID("urn:uuid:" + UUID.randomUUID());
				stl.debug("ElgaContextCallBack generate new STL contextID: " + stl.contextID());
			}
			
			SOAPHeader soapHeader = content.getSOAPHeader();
			
			soapHeader.addNamespaceDeclaration("ectx", "http://elga.at/context/");
			SOAPElement context = soapHeader.addChildElement("context", "ectx");
			
			context.addNamespaceDeclaration("", "http://docs.oasis-open.org/ws-caf/2005/10/wsctx");
			
			// Marks the block mustUnderstand=1 in the SOAP 1.2 envelope namespace, so a receiving
			// SOAP node may not ignore it.
			context.addAttribute(new QName("http://www.w3.org/2003/05/soap-envelope","mustUnderstand","env"), "1");
			
			SOAPElement contextid = context.addChildElement("context-identifier");
			contextid.setTextContent(stl.contextID());
			
			stl.debug("SpiritContextCallBack add http://elga.at/context/:context context-identifier " + stl.contextID() + " to SOAPHeader");
		}
		else {
			
			// Unlike the add branch, only null counts as unset here, so an empty id already on the
			// STL is kept and nothing is read from the header.
			if(stl.contextID() != null) {
				stl.debug("ElgaContextCallBack - contextID already set: " + stl.contextID() + ", do not overwrite");
				return;
			}
			
			NodeList nl = content.getSOAPHeader().getElementsByTagNameNS("http://elga.at/context/", "context");
			int len = nl.getLength();
			if(len ==  0) {
				stl.contextID("urn:uuid:" + UUID.randomUUID());
				stl.debug("ElgaContextCallBack did not receive http://elga.at/context/:context in the SOAPHeader - generate new STL contextID: " + stl.contextID());
			}
			else {
				
				Element elem = (Element) nl.item(0);
				// Exactly one non-empty context-identifier in the wsctx namespace is required;
				// none, several or empty text throw SOAPException. Only the first context block
				// found is read.
				stl.contextID(QuareTecUtil.getSingleElemTextContent("http://docs.oasis-open.org/ws-caf/2005/10/wsctx", "context-identifier", elem, true, true));
				stl.contextRefID(msgID);
				
				stl.debug("ElgaContextCallBack receive http://elga.at/context/:context set context-identifier " + stl.contextID() + " to STL contextID");
			}
		}
	}

}
