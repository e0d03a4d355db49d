/*
 * SOAP message content that is logged through SoapSerializer_12. Header indexing and the action
 * lookup are inherited from QuareTecBaseContent. If serialization fails, the stack trace text
 * becomes the logged bytes.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.generalpurpose.utils.java.JavaTool;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.translog.soap.SoapSerializer_12;

import jakarta.xml.soap.SOAPMessage;

public class QuareTecSerializedContent extends QuareTecBaseContent {

	public QuareTecSerializedContent(SOAPMessage content, String description, boolean isRequest) {
		super(content, description, isRequest);
	}
	
	/**
	 * A knownAction given here is used instead of the action read from the SOAP header.
	 */
	public QuareTecSerializedContent(SOAPMessage content, String description, String knownAction, boolean isRequest) {
		super(content, description, knownAction, isRequest);
	}


	public byte[] write(STL l) {
		try {
			SoapSerializer_12 serializer = new SoapSerializer_12(l);
			return serializer.serialize(this.content, true, false);
		}
		catch (Exception e) {
			e.printStackTrace();
			return JavaTool.stacktraceToString(e).getBytes();
		}
	}
	
	
	@Override
	public String getType() {
	   return STLContentTypes.SOAP.name();
	}
	
}
