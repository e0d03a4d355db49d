/*
 * Wraps a single DOM Element as log content that can be written out as XML bytes. The log's config
 * decides whether pretty or transformer-based serialization is used.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.generalpurpose.utils.java.JavaTool;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.xml.writer.XmlDumpUtil;

import org.w3c.dom.Element;

public class STLXmlElemContent extends STLContent<Element>
{
	public STLXmlElemContent(Element content, String description)
	{
		super(content, description);
	}

	public byte[] write(STL l)
	{
		try
		{
			// A null config falls through to the pretty-print branch.
			if (l.cfg() == null || l.cfg().prettyPrintXml())	// default : do pretty print
				return XmlDumpUtil.elemToByteA(content);
			else
				return XmlDumpUtil.elemToByteATransformer(content);
		}
		catch (Exception e)
		{
			// A serialization error is logged as text instead: the stack trace bytes replace the
			// element's XML.
			e.printStackTrace();
			return JavaTool.stacktraceToString(e).getBytes();
		}
	}

	@Override
	public Element read(byte[] out)
	{
		throw new IllegalArgumentException("STLXmlContent - read not impl");
	}

	/**
	 * Returns the XML enum constant's name.
	 */
	public String getType()
	{
		return STLContentTypes.Xml.name();
	}
}
