// Stand-in for the maker's XML library: parses XML into a namespace-aware DOM.
package com.lanbelor.xml.reader;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlReader {

	private static DocumentBuilderFactory factory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf;
	}

	public Document read(InputStream in) throws Exception {
		return factory().newDocumentBuilder().parse(in);
	}

	public Document read(File f) throws Exception {
		return factory().newDocumentBuilder().parse(f);
	}
}
