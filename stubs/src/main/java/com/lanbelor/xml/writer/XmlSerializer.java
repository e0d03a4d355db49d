// Stand-in for the maker's XML library: writes a document to a file.
package com.lanbelor.xml.writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

public class XmlSerializer {

	public void serialize(Document doc, File f) throws Exception {
		try (OutputStream out = new FileOutputStream(f)) {
			XmlDumpUtil.write(doc, out, true);
		}
	}
}
