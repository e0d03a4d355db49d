/*
 * Static helpers that render SOAP messages as bytes or strings and that find elements, text and
 * attributes in DOM trees such as SOAP headers and bodies. The header getters read WS-Addressing
 * fields like Action, To, MessageID and RelatesTo through getSingleElemTextContent, which relies
 * on getSingleElem for the namespace-aware descendant search. The named-element lookups share two
 * flags: errorIfMultiple decides whether several matches throw or the first in document order is
 * used, and errorIfNull decides whether a missing or empty result throws SOAPException or comes
 * back as null or an empty string. The list helpers walk the whole subtree and append matches in
 * document order.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.xml.writer.XmlDumpUtil;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QuareTecUtil {
	
	
	// SOAPMessage ==> String
	
	public static String soapToString(SOAPMessage soap_message) throws IOException, SOAPException {
		// Decodes with the platform default charset, so non-ASCII content depends on the JVM
		// setting.
		return new String(soapToByteA(soap_message));
	}
	public static byte[] soapToByteA(SOAPMessage soap_message) throws IOException, SOAPException {
		// A null message yields the bytes of a fixed notice text instead of an exception, so a
		// null message can still be logged.
		if(soap_message == null) {
			return "soap message is null".getBytes();
		}
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		SoapMessagePrinter.getInstance().printMessage(soap_message, "", log);
		return log.toByteArray();
	}
	public static byte[] soapToByteANoPrettyPrint(SOAPMessage soap_message) throws IOException, SOAPException {
		if(soap_message == null) {
			return "soap message is null".getBytes();
		}
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Differs from soapToByteA only in the printer method called.
		SoapMessagePrinter.getInstance().printMessageNoPrettyPring(soap_message, "", log);
		return log.toByteArray();
	}
	
	
	// Element Util
	
	public static String getSOAPSpiritTransactionID (Element header, boolean errorIfNull) throws SOAPException, IOException {
		// Reads the id attribute of the single transaction element in that namespace; more than
		// one such element throws, as does a missing one when errorIfNull is set.
		return getSingleElemAttribute("spirit:soap:transaction:1.0", "transaction", header, "id", true, errorIfNull);
	}
	
	public static String getSOAPHeaderAction (Element header, boolean errorIfNull) throws SOAPException, IOException {
		return getSingleElemTextContent("http://www.w3.org/2005/08/addressing", "Action", header, true, errorIfNull);
	}
	public static String getSOAPHeaderTO (Element header, boolean errorIfNull) throws SOAPException, IOException {
		return getSingleElemTextContent("http://www.w3.org/2005/08/addressing", "To", header, true, errorIfNull);
	}
	public static String getSOAPHeaderMsgID (Element header, boolean errorIfNull) throws SOAPException, IOException {
		return getSingleElemTextContent("http://www.w3.org/2005/08/addressing", "MessageID", header, true, errorIfNull);
	}
	public static String getSOAPHeaderRelatesTo (Element header, boolean errorIfNull) throws SOAPException, IOException {
		return getSingleElemTextContent("http://www.w3.org/2005/08/addressing", "RelatesTo", header, true, errorIfNull);
	}
	
	public static Element getBodyRootElem(SOAPMessage soap_message) throws SOAPException {
		return getSingleBodyRootElem(soap_message, true);
	}
	public static Element getSingleBodyRootElem(SOAPMessage soap_message, boolean errorIfNull) throws SOAPException {
		return getSingleBodyRootElem(soap_message.getSOAPBody(), errorIfNull);
	}
	
	
	public static Element getSingleBodyRootElem(Element elem, boolean errorIfNull) throws SOAPException {
		// getElementsByTagNameNS searches descendants only, so when elem is itself the Body
		// nothing is found and the local-name check below takes over. Example: passing an Envelope
		// with one SOAP 1.2 Body returns the single element child of that Body.
		NodeList nl = elem.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body");
		if(nl == null || nl.getLength() == 0) {
			if(elem.getLocalName().equals("Body")){
				return getSingleRootFromBody(elem, errorIfNull);
			}
		}
		else if(nl.getLength() == 1 ){
			return getSingleRootFromBody((Element)nl.item(0), errorIfNull);
		}
		else if(nl.getLength() > 1 ){
			throw new SOAPException("Multiple Elements found in body - unable to return element in 'getSingleBodyRootElem'");
		}
		if(errorIfNull) {
			return elem;
		}
		return null;
	}
	
	public static Element getSingleRootFromBody(Element body, boolean errorIfNull) throws SOAPException {
		// The child search itself treats absence as non-fatal, so the errorIfNull decision is made
		// here.
		Element e = getSingleChildElem(body, true, false);
		if(errorIfNull && e == null) {
			throw new SOAPException("NO Body Root Element found");
		}
		return e;
	}
	
	public static String getSingleElemTextContent(String ns, String elem, Element fromElem, boolean errorIfMultiple, boolean errorIfNull) throws SOAPException, IOException {
		Element e = getSingleElem(ns, elem, fromElem, errorIfMultiple, errorIfNull);
		if(e == null) {
			if(errorIfNull) {
				throw new SOAPException("NO Element found in getSingleElemTextContent for NS :" + ns + ", and Elem :" + elem);
			}
			return null;
		}
		
		String t = e.getTextContent();		
		
		// Example: an empty To element with errorIfNull true throws; with false the empty string
		// is returned.
		if(t == null || t.length() == 0) {
			// missing text always fails, empty text only if errorIfNull
			if(t == null || errorIfNull) {
				throw new SOAPException("NO Text found in Element in getSingleElemTextContent for NS :" + ns + ", and Elem :" + elem);
			}
		}
		
		return t;
	}
	
	public static String getSingleElemAttribute(String ns, String elem, Element fromElem, String attribute, boolean errorIfMultiple, boolean errorIfNull) throws SOAPException, IOException {
		Element e = getSingleElem(ns, elem, fromElem, errorIfMultiple, errorIfNull);
		if(e == null) {
			if(errorIfNull) {
				throw new SOAPException("NO Element found in getSingleElemAttribute for NS :" + ns + ", and Elem :" + elem);	
			}
			return null;
		}
		
		// errorIfNull is forwarded, so an absent attribute, which DOM reports as an empty string,
		// throws only when it is true.
		return getAttribte(e, attribute, errorIfNull);
	}
	
	public static String getAttribte(Element fromElem, String attribute, boolean errorIfNull) throws SOAPException {
		String val = fromElem.getAttribute(attribute);
		if(val == null || val.length() == 0) {
			// missing value always fails, empty value only if errorIfNull
			if(val == null || errorIfNull) {
				throw new SOAPException("NO value found in getAttribte for attribute :" + attribute);	
			}
		}
		return val;
	}
	
	public static Element getSingleElem(String ns, String elem, Element fromElem, boolean errorIfMultiple, boolean errorIfNull) throws SOAPException, IOException {
		if(fromElem == null) {
			if(errorIfNull) {
				
				throw new SOAPException("fromElem is null in getSingleElem for NS :" + ns + ", and Elem :" + elem);
				
			}
			else {
				return null;
			}
		}
		
		NodeList nl = null;
		
		// A null ns switches to a match on the qualified tag name, prefix included, without regard
		// to namespaces.
		if(ns != null) {
			nl = fromElem.getElementsByTagNameNS(ns, elem);
		}
		else {
			nl = fromElem.getElementsByTagName(elem);
		}
		
		if(nl == null || nl.getLength() == 0) {
			if(errorIfNull) {
				// The message carries a dump of fromElem to show what was searched.
				throw new SOAPException("NO Element found in getSingleElem for NS :" + ns + ", and Elem :" + elem+ ", fromElem:\n" + XmlDumpUtil.elemToString(fromElem));
			}
			return null;
		}
		else {
			return getSingleElem(nl, errorIfMultiple, errorIfNull);
		}
	}
	
	public static Element getSingleElem(NodeList element, boolean errorIfMultiple, boolean errorIfNull) throws SOAPException {
		int nlLen = element.getLength();
		// Example: two matches with errorIfMultiple false return the first in document order; an
		// empty list always throws.
		if(nlLen > 1 && errorIfMultiple) {
			throw new SOAPException("multiple Elements found in getSingleElem");
		}
		else if(nlLen == 0) {
			throw new SOAPException("NO Element found in getSingleElem");
		}
		else {
			return (Element)element.item(0);
		}
	}
	
/**
 * Only direct children count and non-element nodes such as whitespace text are skipped; a second
 * element child throws at once, so a Body holding two elements fails.
 */
public static Element getSingleChildElem(Element element, boolean errorIfMultiple, boolean errorIfNull) throws SOAPException {
		
		Element e = null;
		
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
		
			if(child.getNodeType() ==  Node.ELEMENT_NODE) {
				if(e != null) {
					throw new SOAPException("multiple Elements found in getSingleElem");
				}
				e = (Element)child;
			}
		}
		
		if(e == null && errorIfNull) {
			throw new SOAPException("NO Element found in getSingleElem");
		}
		
		return e;
	}

	/**
	 * Depth-first, pre-order search: each element child is tested with String.matches on its
	 * qualified node name, which must match the whole name, and its subtree is searched before the
	 * next sibling. Example: the regex .*:Header finds soap:Header. element itself is not tested,
	 * and null comes back when nothing matches.
	 */
	public static Element getFistChildElem(Element element, String nodeNameRegEx){
	
		Element e = null;
		Element result = null;
		
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
		
			if(child.getNodeType() ==  Node.ELEMENT_NODE) {
				e = (Element)child; 
				
				if(e.getNodeName().matches(nodeNameRegEx)) {
					result = e;
					break;
				}
				else {
					result = getFistChildElem(e, nodeNameRegEx);
					if(result != null) {
						break;
					}
				}
			} 
		}
		
		return result;
	}
	
	/**
	 * Looks only at direct children, compares local names exactly and returns the first hit; no
	 * match throws a plain Exception naming the missing element.
	 */
	public static Element getSingleElementFromChildOnly(Element fromElem, String elementName) throws Exception {
		NodeList nl = fromElem.getChildNodes();
		if(nl != null) {
			int len = nl.getLength();
			for(int i = 0; i < len; i++) {
				Node n = nl.item(i);
				if(n instanceof Element) {
					String val = ((Element)n).getLocalName();
					if(val.equals(elementName)){
						return (Element)n;
					}
				}
			}
		}
		throw new Exception(elementName + " not found from :" + fromElem.getLocalName());
	}
	
	/**
	 * Appends every descendant of fromElem, not fromElem itself, whose attribute is non-empty and
	 * whose whole value matches the regex attributeValue. Matched elements are still descended
	 * into, so nested matches follow their parent in the list.
	 */
	public static void listElementsWithAttribute(List<Element> returnList, Element fromElem, String attributeName, String attributeValue) {
		
		NodeList nl = fromElem.getChildNodes();
		if(nl != null) {
			int len = nl.getLength();
			for(int i = 0; i < len; i++) {
				Node n = nl.item(i);
				if(n instanceof Element) {
					String val = ((Element)n).getAttribute(attributeName);
					if(val != null && val.length() > 0) {
						if(val.matches(attributeValue)){
							returnList.add((Element)n);
						}
					}
					// recursive
					listElementsWithAttribute(returnList, (Element)n, attributeName, attributeValue);
				}
			}
		}
	}
	
	/**
	 * elemName is a regex applied to each descendant's local name with String.matches, so abc
	 * matches only the name abc while a.* matches any name starting with a.
	 */
	public static void listElementsWithElemName(List<Element> returnList, Element fromElem, String elemName) {
		NodeList nl = fromElem.getChildNodes();
		if(nl != null) {
			int len = nl.getLength();
			for(int i = 0; i < len; i++) {
				Node n = nl.item(i);
				if(n instanceof Element) {
					if(n.getLocalName().matches(elemName)){
						returnList.add((Element)n);
					}
					// recursive
					listElementsWithElemName(returnList, (Element)n, elemName);
				}
			}
		}
	}

	/**
	 * Needs an exact local name plus a namespace URI equal by Objects.equals, so a null ns selects
	 * only elements without a namespace.
	 */
	public static void listElementsWithElemName(List<Element> returnList, Element fromElem, String elemName,
			String ns) {
		NodeList nl = fromElem.getChildNodes();
		if(nl != null) {
			int len = nl.getLength();
			for(int i = 0; i < len; i++) {
				Node n = nl.item(i);
				if(n instanceof Element) {
					if(n.getLocalName().equals(elemName) && Objects.equals(n.getNamespaceURI(), ns)){
						returnList.add((Element)n);
					}
					// recursive
					listElementsWithElemName(returnList, (Element)n, elemName, ns);
				}
			}
		}
	}
	
}
