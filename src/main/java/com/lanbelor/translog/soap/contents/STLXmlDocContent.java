/*
 * Wraps a DOM Document as log content that can be turned into bytes but not parsed back. write
 * serializes only the root element, and the log's config chooses between two serializers.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.generalpurpose.utils.java.JavaTool;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.xml.writer.XmlDumpUtil;

import org.w3c.dom.Document;

public class STLXmlDocContent extends STLContent<Document>
{
	public STLXmlDocContent(Document content, String description)
	{
		super(content, description);
	}

	public byte[] write(STL l)
	{
		try
		{
			// A log with no config is treated like one that asks for pretty printing, so only an
			// explicit false selects the transformer path.
			if (l.cfg() == null || l.cfg().prettyPrintXml())	// default : do pretty print
				return XmlDumpUtil.elemToByteA(content.getDocumentElement());
			else
				return XmlDumpUtil.elemToByteATransformer(content.getDocumentElement());
		}
		catch (Exception e)
		{
			// Errors are not thrown to the caller. The printed stack trace text, encoded with the
			// platform default charset, becomes the logged bytes in place of the XML.
			e.printStackTrace();
			return JavaTool.stacktraceToString(e).getBytes();
		}
	}

	@Override
	public Document read(byte[] out)
	{
		throw new IllegalArgumentException("STLXmlContent - read not impl");
	}

	public String getType()
	{
		// Returns the same type name as the element wrapper, so both are tagged as XML.
		return STLContentTypes.Xml.name();
	}
}
