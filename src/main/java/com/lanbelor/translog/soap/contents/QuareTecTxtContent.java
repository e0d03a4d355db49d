/*
 * SOAP message content rendered as XML text through QuareTecUtil. The output is pretty-printed
 * unless the STL config explicitly turns prettyPrintXml off. Header indexing and the action lookup
 * come from QuareTecBaseContent.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.generalpurpose.utils.java.JavaTool;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.translog.soap.QuareTecUtil;

import jakarta.xml.soap.SOAPMessage;

/**
 * The stl content for a default {@link SOAPMessage}.
 */
public class QuareTecTxtContent extends QuareTecBaseContent {

	public QuareTecTxtContent(SOAPMessage content,String description, boolean isRequest) {
		super(content, description, isRequest);
	}
	
	public QuareTecTxtContent(SOAPMessage content, String description, String knownAction, boolean isRequest) {
		super(content, description, knownAction, isRequest);
	}


	public byte[] write(STL l) {
		try {
			// A null config is treated the same as pretty printing being enabled.
			if (l.cfg() == null || l.cfg() != null && l.cfg().prettyPrintXml()) {
				return QuareTecUtil.soapToByteA(content);
			}
			else return QuareTecUtil.soapToByteANoPrettyPrint(content);
		}
		catch (Exception e) {
			// Exceptions are turned into stack trace bytes rather than propagated, so the log
			// entry still gets content.
			e.printStackTrace();
			return JavaTool.stacktraceToString(e).getBytes();
		}
	}
	
	
	@Override
	public String getType() {
	   return STLContentTypes.SOAP.name();
	}
	
}
