// Stand-in for the SUSI service framework: receives the attachments of a SOAP response.
package com.lanbelor.susi.soap.msg;

import jakarta.xml.soap.SOAPMessage;

import java.io.OutputStream;
import java.util.Map;

public interface AttachmentStreamHandler {

	public OutputStream startStreamAttachment(SOAPMessage soap, Map<String, String> attachHeaders, String contentID) throws Exception;

	public void errorStreamAttachment(SOAPMessage soap, Map<String, String> attachHeaders, OutputStream out, String contentID, Exception e) throws Exception;

	public void endStreamAttachment(SOAPMessage soap, Map<String, String> attachHeaders, OutputStream out, String contentID) throws Exception;
}
