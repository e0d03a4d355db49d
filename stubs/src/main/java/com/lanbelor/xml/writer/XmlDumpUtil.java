// Stand-in for the maker's XML library: writes a DOM element as XML, indented or as it is.
package com.lanbelor.xml.writer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XmlDumpUtil {

	public static void write(Node node, OutputStream out, boolean pretty) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (pretty) {
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		t.transform(new DOMSource(node), new StreamResult(out));
	}

	/**
	 * indented
	 */
	public static byte[] elemToByteA(Node elem) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(elem, out, true);
		return out.toByteArray();
	}

	/**
	 * as it is
	 */
	public static byte[] elemToByteATransformer(Node elem) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(elem, out, false);
		return out.toByteArray();
	}

	public static String elemToString(Node elem) {
		try {
			return new String(elemToByteA(elem), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "unable to dump element: " + e;
		}
	}
}
