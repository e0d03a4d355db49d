package com.lanbelor.translog.soap;

import jakarta.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Path segments and the current namespace are kept in fields, so each evaluation overwrites them
 * for the whole instance.
 */
public class SimpleXMLReader {
	private String ns = "";
	private String[] pathA = null;

	public String getSinglePathValue(String path, SOAPMessage soap) throws Exception {

		if (path.startsWith("BODY:")) {
			// "BODY:" is 5 characters and "HEADER:" is 7; a path without either prefix is
			// evaluated against the body.
			return getSinglePathValue(path.substring(5), soap.getSOAPBody());
		} else if (path.startsWith("HEADER:")) {
			return soap.getSOAPHeader() == null ? null : getSinglePathValue(path.substring(7), soap.getSOAPHeader());
		} else {
			return getSinglePathValue(path, soap.getSOAPBody());
		}
	}

	/**
	 * evaluates a comma separated path (NS:, ATR=, ATR:, TXT or element names) starting at the given element
	 */
	public String getSinglePathValue(String path, Element elem) throws Exception {
		this.pathA = path.split(",");
		// Reset so a namespace set by an earlier path does not apply to this one.
		ns = "";
		return getSinglePathValue(0, elem);
	}

	public String getSinglePathValue(int pathPointer, Element actElem) throws Exception {
		for (int i = pathPointer; i < this.pathA.length; i++) {
			String next = this.pathA[i];

			if (next.startsWith("NS:")) {
				ns = next.substring(3);
			} else if (next.startsWith("ATR=")) {
				//ATR mus be the last segment
				String atr = next.substring(4);
				// Format is ATR=name;regex. The attribute value must match the whole regex,
				// otherwise this branch yields null.
				String[] atrV = atr.split(";");

				String val = actElem.getAttribute(atrV[0]);
				if (!val.matches(atrV[1])) {
					return null;
				}

				if ((i + 1) == this.pathA.length) {
					return val;
				}
			} else if (next.startsWith("TXT")) {
				return actElem.getTextContent();
			} else if (next.startsWith("ATR:")) {
				return actElem.getAttribute(next.substring(4));
			} else {

				// Searches all descendants, not only direct children. The namespace is "" until an
				// NS: segment sets it.
				NodeList nl = actElem.getElementsByTagNameNS(ns, next);
				if (nl == null || nl.getLength() == 0) {
					return null;
				}

				int len = nl.getLength();
				// Depth-first: the first matching element whose remaining path gives a non-null
				// value wins; without one, the path gives null.
				for (int j = 0; j < len; j++) {
					String s = getSinglePathValue(i + 1, (Element) nl.item(j));
					if (s != null) {
						return s;
					}
				}
				return null;
			}
		}

		return null;
	}

}
