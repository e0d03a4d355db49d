// Stand-in for the maker's SOAP library: writes a message's envelope as XML text.
package com.lanbelor.soap.util;

import com.lanbelor.xml.writer.XmlDumpUtil;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.IOException;
import java.io.OutputStream;

public class SoapMessagePrinter {

	private static final SoapMessagePrinter INSTANCE = new SoapMessagePrinter();

	public static SoapMessagePrinter getInstance() {
		return INSTANCE;
	}

	private void print(SOAPMessage msg, String prefix, OutputStream out, boolean pretty) throws IOException, SOAPException {
		out.write(prefix.getBytes());
		try {
			XmlDumpUtil.write(msg.getSOAPPart().getEnvelope(), out, pretty);
		} catch (SOAPException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new SOAPException(e);
		}
	}

	public void printMessage(SOAPMessage msg, String prefix, OutputStream out) throws IOException, SOAPException {
		print(msg, prefix, out, true);
	}

	public void printMessageNoPrettyPring(SOAPMessage msg, String prefix, OutputStream out) throws IOException, SOAPException {
		print(msg, prefix, out, false);
	}
}
