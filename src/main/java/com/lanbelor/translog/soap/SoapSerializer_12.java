/*
 * Converts SAAJ SOAP messages, attachments included, to and from a length-prefixed byte format,
 * and rebuilds messages so that they can be saved again. Serializing first either clones the
 * message or refreshes its multipart boundary in place. It then writes a 10-byte length field, the
 * MIME headers stored as XML properties, another 10-byte length field and the bytes from writeTo.
 * Deserializing reads the same four pieces in the same order, rebuilds the MIME headers and parses
 * the data as SOAP 1.2, retrying as SOAP 1.1 if that fails. The logger passed to the constructor
 * is the only state, and every method uses it for debug and trace output.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeader;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoapSerializer_12 {
	/**
	 * Width of each length field, which holds the decimal length as ASCII digits padded with zero
	 * bytes to this size. For example, 532 is written as "532" followed by seven zero bytes, and
	 * deserialize trims the padding before parsing.
	 */
	private static final int lenIdentLen = 10;

	/**
	 * Logger given to the constructor; every method calls it, so it must not be null.
	 */
	private STL l = null;

	public SoapSerializer_12(STL stl) {
		this.l = stl;
	}

	public byte[] serialize(SOAPMessage soap) throws SOAPException, IOException {
		return serialize(soap, false, false);
	}

	public void serialize(SOAPMessage soap, File f) throws SOAPException, IOException {
		serialize(soap, f, false, false);
	}

	/**
	 * serialize SOAPMessage (includes AttachmentParts)
	 * @param soap
	 * @return serialized SOAPMessage bytes
	 * @throws SOAPException 
	 */
	public byte[] serialize(SOAPMessage soap, boolean cloneBeforeSerialze, boolean setNewMessageID) throws SOAPException, IOException {
		// Checks the level first so that the message text is only built when debug output is on.
		if (l.shouldLog().debug()) {
			l.debug("serialize - SOAPMessage to byte[] cloneBeforeSerialze :" + cloneBeforeSerialze + ", setNewMessageID :" + setNewMessageID);
		}

		// Buffers the whole serialized form in memory; the returned array holds both length
		// fields, the header XML and the message data.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(out, soap, cloneBeforeSerialze, setNewMessageID);
		return out.toByteArray();
	}

	/**
	 * serialize SOAPMessage (includes AttachmentParts)
	 * @param soap
	 * @param f
	 * @throws SOAPException 
	 */
	public void serialize(SOAPMessage soap, File f, boolean cloneBeforeSerialze, boolean setNewMessageID) throws SOAPException, IOException {
		if (l.shouldLog().debug()) {
			l.debug("serialize - SOAPMessage to file :" + f.getAbsolutePath() + ", cloneBeforeSerialze :" + cloneBeforeSerialze + ", setNewMessageID :" + setNewMessageID);
		}

		// Creates or overwrites the file; the finally block closes the stream even when
		// serializing throws.
		FileOutputStream out = new FileOutputStream(f);
		try {
			serialize(out, soap, cloneBeforeSerialze, setNewMessageID);
		} finally {
			out.close();
		}
	}

	/**
	 * seralize SOAPMessage 
	 *    - if cloneBeforeSerialze is true the SOAPMessage is cloned before it is written
	 *    - otherwise only saveChanges is done on the given SOAPMessage
	 *    
	 * @param out
	 * @param soap
	 * @throws SOAPException
	 * @throws IOException
	 */
	public void serialize(OutputStream out, SOAPMessage soap, boolean cloneBeforeSerialze, boolean setNewMessageID) throws SOAPException, IOException {
		final boolean debug=l.shouldLog().debug();
		
		// With cloning, the caller's message is left as it is and only the copy gets the new
		// MessageID and saveChanges; without cloning, the given message itself is changed.
		if (cloneBeforeSerialze) {
			soap = cloneSoapMessage(soap, setNewMessageID);
		} else {
			if (setNewMessageID) {
				setNewMsgId(soap);
			}
			
			// Refreshes the multipart boundary only when the Content-Type has one, so that the
			// headers written below match the bytes that writeTo produces.
			mySaveChanges(soap);
		}
		
		MimeHeaders mHeaders = soap.getMimeHeaders();

		Iterator<MimeHeader> it = mHeaders.getAllHeaders();
		// Properties keep one value per name, so when a MIME header name occurs more than once
		// only the last value is stored.
		Properties props = new Properties();

		while (it.hasNext()) {
			MimeHeader mh = it.next();
			if (debug) {
				l.debug("serialize - add MimeHeader to props - " + mh.getName() + "=" + mh.getValue());
			}
			props.put(mh.getName(), mh.getValue());
		}

		ByteArrayOutputStream outH = new ByteArrayOutputStream();
		// The comment and the UTF-8 encoding go into the XML, and loadFromXML in deserialize reads
		// this form back.
		props.storeToXML(outH, "serialized by alex SoapSerializer_12", "UTF-8");
		byte[] headers = outH.toByteArray();

		//first write 10 bytes of length of headers
		byte[] len = ("" + headers.length).getBytes();

		if (debug) {
			l.debug("serialize - write MimeHeader len :" + headers.length);
		}
		// Writes the digits, then zero bytes to fill the field to lenIdentLen; the reader relies
		// on exactly this width to find where the header XML starts.
		out.write(len);
		out.write(new byte[lenIdentLen - len.length]);

		if (debug) {
			l.debug("serialize - write MimeHeader bytes");
		}
		//then write headers
		out.write(headers);

		if (l.shouldLog().trace()) {
			Iterator<?> itA = soap.getAttachments();
			while (itA.hasNext()) {
				AttachmentPart attachPart = (AttachmentPart) itA.next();
				l.trace("serialize - print AttachmentPart info - type :" + attachPart.getContentType() + ", ID :" + attachPart.getContentId() + ", location :" + attachPart.getContentLocation());
			}
		}

		ByteArrayOutputStream outD = new ByteArrayOutputStream();
		// writeTo emits the full message as its MIME headers describe it, so for a multipart
		// message this includes the attachment parts.
		soap.writeTo(outD);
		byte[] data = outD.toByteArray();

		//first write 10 bytes of length of data
		len = ("" + data.length).getBytes();

		if (debug) {
			l.debug("serialize - write SoapData len :" + data.length);
		}
		// Uses the same 10-byte layout as the header length field above.
		out.write(len);
		out.write(new byte[lenIdentLen - len.length]);
		if (debug) {
			l.debug("serialize - write SoapData bytes");
		}
		//then write data
		out.write(data);
	}

	/**
	 * Deserialize one SOAPMessage (1.2, falls back to 1.1)
	 * @param fin
	 * @return SOAPMessage
	 * @throws SOAPException 
	 */
	public SOAPMessage deserialize(File fin) throws SOAPException, IOException {
		if (l.shouldLog().debug()) {
			l.debug("deserialize - SOAPMessage from file " + fin.getAbsolutePath());
		}

		// The finally block closes the stream even when reading or parsing fails.
		FileInputStream in = new FileInputStream(fin);
		try {
			return deserialize(in);
		} finally {
			in.close();
		}
	}

	public SOAPMessage deserialize(byte[] in) throws SOAPException, IOException {
		l.debug("deserialize - SOAPMessage from byte[]");
		return deserialize(new ByteArrayInputStream(in));
	}

	public SOAPMessage deserialize(InputStream in) throws SOAPException, IOException {
		final boolean debug=l.shouldLog().debug();
		
		byte[] hLen = new byte[lenIdentLen];
		// readNBytes blocks until the count is read or the stream ends, so a short count means the
		// input ended early, and this is reported as an IOException.
		int done = in.readNBytes(hLen, 0, lenIdentLen);
		if (done < lenIdentLen) {
			throw new IOException("unalbe to deserialize SOAPMessage, unable to read length buffer of of mimeHeader of '" + lenIdentLen + "' bytes length - read done :" + done);
		}

		// trim strips the zero padding written by serialize; text that is not a number raises
		// NumberFormatException.
		int len = Integer.parseInt(new String(hLen).trim());
		if (debug) {
			l.debug("deserialize - MimeHeader len is :" + len);
		}

		byte[] mimeHeadersBuffer = new byte[len];
		done = in.readNBytes(mimeHeadersBuffer, 0, len);
		if (done < len) {
			throw new IOException("unalbe to deserialize SOAPMessage, unable to read mimeHeaders of '" + len + "' bytes length - read done :" + done);
		}

		ByteArrayInputStream inH = new ByteArrayInputStream(mimeHeadersBuffer);

		Properties props = new Properties();
		// Parses the XML written by storeToXML; a malformed document raises an exception here.
		props.loadFromXML(inH);

		MimeHeaders headers = new MimeHeaders();
		// The enumeration order comes from the Properties hash table, so the headers may be added
		// in a different order from the one in which they were written.
		Enumeration it = props.keys();
		while (it.hasMoreElements()) {
			String name = (String) it.nextElement();
			String val = "" + props.get(name);
			if (debug) {
				l.debug("deserialize - add MimeHeader - " + name + "=" + val);
			}
			headers.addHeader(name, val);
		}

		hLen = new byte[lenIdentLen];
		done = in.readNBytes(hLen, 0, lenIdentLen);
		if (done < lenIdentLen) {
			throw new IOException("unalbe to deserialize SOAPMessage, unable to read length buffer of of SoapData of '" + lenIdentLen + "' bytes length - read done :" + done);
		}
		len = Integer.parseInt(new String(hLen).trim());

		if (l.shouldLog().debug()) {
			l.debug("deserialize - SoapData len is :" + len + ", start to read SoapMessage from input");
		}

		// The buffer is sized directly from the length read from the input.
		byte[] data = new byte[len];
		done = in.readNBytes(data, 0, len);
		if (done < len) {
			throw new IOException("unalbe to deserialize SOAPMessage, unable to read SoapData of '" + len + "' bytes length - read done :" + done);
		}

		if (debug) {
			l.debug("deserialize - call MessageFactory createMessage");
		}

		SOAPMessage soap = null;
		try {
			//first try with 1.2
			MessageFactory messageFactory = new SOAPMessageFactory1_2Impl();
			soap = messageFactory.createMessage(headers, new ByteArrayInputStream(data));
		} catch (Exception e) {
			l.warn("deserialize - SoapData with 1.2 failed with error :" + e.getMessage() + " - try with 1.1");
			MessageFactory messageFactory = new SOAPMessageFactory1_1Impl();
			soap = messageFactory.createMessage(headers, new ByteArrayInputStream(data));
		}

		// Applies the same boundary refresh as serialize, so a message that has been read back can
		// be saved again with consistent headers.
		mySaveChanges(soap);

		return soap;
	}

	/**
	 * Create a new SOAPMessage and clone old SOAPMessage hierarchy to support continuously call SOAPMessage.saveChanges
	 * @param messageOld
	 * @param setNewMsgId if true creates a new WS-Addressing MsgID in the new SOAPMessage
	 * @return
	 * @throws SOAPException
	 */
	public SOAPMessage cloneSoapMessage(SOAPMessage messageOld, boolean setNewMsgId) throws SOAPException {
		if (messageOld == null) {
			throw new SOAPException("cloneSoapMessage - message is NULL");
		}

		final boolean debug = l.shouldLog().debug();

		MessageFactory messageFactory = null;

		// A SOAP 1.1 envelope namespace selects the 1.1 factory, and any other namespace gets the
		// 1.2 factory, so the copy keeps the SOAP version of the original.
		if (messageOld.getSOAPPart().getEnvelope().getNamespaceURI().indexOf("http://schemas.xmlsoap.org/soap/envelope") != -1) {
			messageFactory = new SOAPMessageFactory1_1Impl();
		} else {
			messageFactory = new SOAPMessageFactory1_2Impl();
		}

		SOAPMessage message = messageFactory.createMessage();

		// When there are attachments, the copy is marked as XOP and gets a random UUID. This UUID
		// later names the root part, both as its Content-Id and as the start parameter of the
		// Content-Type.
		boolean hasAttachs = messageOld.countAttachments() > 0;

		UUID start = null;
		if (hasAttachs) {
			message.getMimeHeaders().addHeader("Content-Type", "application/xop+xml");
			start = UUID.randomUUID();

			if (debug) {
				l.debug("cloneSoapMessage - addHeader Content-Type application/xop+xml, start is :" + start);
			}
		}

		MimeHeaders mh = message.getMimeHeaders();

		//set SOAPAction empty
		mh.setHeader("SOAPAction", "\"\"");

		//start of SOAP Header data
		//------------------------------------------------------------------------------------------
		Element newHeader = message.getSOAPHeader();

		// a message without a header has no header children to copy
		NodeList nl = (messageOld.getSOAPHeader() != null ? messageOld.getSOAPHeader() : newHeader).getChildNodes();
		int len = nl.getLength();

		if (debug) {
			l.debug("cloneSoapMessage - addHeader childs.size :" + len);
		}

		for (int i = 0; i < len; i++) {
			// importNode with deep set to true copies each child and all its descendants into the
			// new document, because a node owned by the old message's document cannot be appended
			// directly.
			newHeader.appendChild(newHeader.getOwnerDocument().importNode(nl.item(i), true));
		}

		//start of SOAP Body data
		//------------------------------------------------------------------------------------------
		Element newBody = message.getSOAPBody();

		nl = messageOld.getSOAPBody().getChildNodes();
		len = nl.getLength();

		if (debug) {
			l.debug("cloneSoapMessage - addBody childs.size :" + len);
		}
		for (int i = 0; i < len; i++) {
			newBody.appendChild(newBody.getOwnerDocument().importNode(nl.item(i), true));
		}

		//start of Attachments
		//------------------------------------------------------------------------------------------
		Iterator<AttachmentPart> it = messageOld.getAttachments();

		while (it.hasNext()) {
			AttachmentPart attachPart = it.next();
			// The new part is built on the old part's DataHandler, so both messages read the
			// attachment content from the same source.
			AttachmentPart part = message.createAttachmentPart(attachPart.getDataHandler());

			if (debug) {
				l.debug("cloneSoapMessage - AttachmentPart - type :" + attachPart.getContentType() + ", ID :" + attachPart.getContentId() + ", location :" + attachPart.getContentLocation());
			}

			part.setContentType(attachPart.getContentType());
			part.setContentId(attachPart.getContentId());
			part.setContentLocation(attachPart.getContentLocation());

			//Content-Transfer-Encoding: binary
			part.setMimeHeader("Content-Transfer-Encoding", "binary");

			message.addAttachmentPart(part);
		}

		// start is set only when there are attachments; the root SOAP part then gets the
		// Content-Id that the start parameter below refers to.
		if (start != null) {
			message.getSOAPPart().addMimeHeader("Content-Id", "<" + start + ">");
			message.getSOAPPart().addMimeHeader("Content-Transfer-Encoding", "binary");
		}

		if (setNewMsgId) {
			//set new message id
			setNewMsgId(message);
		}
		//------------------------------------------------------------------------------------------
		if (l.shouldLog().trace()) {
			l.trace("cloneSoapMessage - message.saveChanges");
		}
		// saveChanges builds the final Content-Type, including the multipart boundary, which the
		// lines below then rewrite.
		message.saveChanges();

		mh = message.getMimeHeaders();
		// Example: "Multipart/Related; boundary=X" becomes "multipart/related; boundary=X", and
		// then the start parameter (when there are attachments) and the action parameter are
		// appended.
		String content = mh.getHeader("Content-Type")[0].replace("Multipart/Related", "multipart/related");

		// without a WS-Addressing Action there is no action parameter
		String action = getElemString(messageOld.getSOAPHeader(), "http://www.w3.org/2005/08/addressing", "Action");
		String actionParam = action != null ? "; action=\"" + action + "\"" : "";
		if (start == null) {
			mh.setHeader("Content-Type", content + actionParam);
		} else {
			mh.setHeader("Content-Type", content + "; start=\"<" + start + ">\"" + actionParam);
		}

		return message;
	}

	private void setNewMsgId(SOAPMessage message) throws DOMException, SOAPException {
		//set new message id

		String msgID = UUID.randomUUID().toString().toUpperCase();

		// Looks for MessageID in the WS-Addressing namespace anywhere under the header. The first
		// match gets the new value "uuid:" plus the upper-case UUID; otherwise, a new MessageID
		// child with the prefix "addressing" is appended.
		NodeList nl = message.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "MessageID");

		if (l.shouldLog().debug()) {
			l.debug("set new MessageID :" + msgID);
		}

		if (nl != null && nl.getLength() > 0) {
			nl.item(0).setTextContent("uuid:" + msgID);
		} else {
			message.getSOAPHeader().addNamespaceDeclaration("addressing", "http://www.w3.org/2005/08/addressing");
			SOAPElement messageID = message.getSOAPHeader().addChildElement("MessageID", "addressing");
			messageID.addTextNode("uuid:" + msgID);
		}
	}

	/**
	 * Returns the text of the first matching descendant, or null if there is none or no element.
	 */
	private String getElemString(Element elem, String ns, String tag) {
		if (elem == null) {
			return null;
		}
		// Searches all descendants, not only the direct children.
		NodeList nl = elem.getElementsByTagNameNS(ns, tag);
		if (nl != null && nl.getLength() > 0) {
			return nl.item(0).getTextContent();
		}
		return null;
	}

	private void mySaveChanges(SOAPMessage soap) throws SOAPException {
		// Expects a Content-Type header; its value is split at ";" so that its parameters can be
		// reassembled after saveChanges.
		String oldCt = soap.getMimeHeaders().getHeader("Content-Type")[0];

		final boolean debug = l.shouldLog().debug();

		if (debug) {
			l.debug("mySaveChanges - old Content-Type :" + oldCt);
		}
		String[] oldContentTypes = oldCt.split(";");

		// Without a boundary parameter, saveChanges is not called and the headers stay as they
		// are.
		if (oldCt.indexOf("boundary=") == -1) {
			//multipart has no boundary
			if (debug) {
				l.debug("mySaveChanges - oldBoundary == null - do not save changes");
			}
			return;
		}

		if (debug) {
			l.debug("mySaveChanges - saveChanges");
		}

		// saveChanges generates a new boundary; of the new Content-Type, only the boundary
		// parameter is taken over.
		soap.saveChanges();

		MimeHeaders headers = soap.getMimeHeaders();

		String newCt = headers.getHeader("Content-Type")[0];
		String[] newContentTypes = newCt.split(";");

		String newBoundary = getHeaderVal(newContentTypes, "boundary=");

		if (debug) {
			l.debug("mySaveChanges - newBoundary is :" + newBoundary + ", Content-Type to change :" + newCt);
		}

		String newBuildCT = "";

		// keep the old Content-Type parameters, only replace the boundary with the new one
		for (int i = 0; i < oldContentTypes.length; i++) {
			// Example: the old value "multipart/related; type=\"text/xml\"; boundary=\"a1\"" with
			// the new "boundary=\"b2\"" gives
			// "multipart/related;type=\"text/xml\";boundary=\"b2\"", because the parts are trimmed
			// and joined by ";" with no space.
			String one = oldContentTypes[i].trim();
			if (one.startsWith("boundary=")) {
				newBuildCT += newBoundary + ";";
			} else {
				newBuildCT += one + ";";
			}
		}

		// Drops the ";" that was added after the last parameter.
		if (newBuildCT.length() > 0) {
			newBuildCT = newBuildCT.substring(0, newBuildCT.length() - 1);
		}

		if (debug) {
			l.debug("mySaveChanges - remove old Content-Type and set new :" + newBuildCT);
		}

		// Removing the header first leaves exactly one Content-Type value.
		headers.removeHeader("Content-Type");
		headers.setHeader("Content-Type", newBuildCT);
	}

	/**
	 * Returns the whole trimmed parameter including its name, such as "boundary=\"b2\"", not just
	 * the value; returns null when no parameter starts with find.
	 */
	private String getHeaderVal(String[] header, String find) {
		for (int i = 0; i < header.length; i++) {
			if (header[i].trim().startsWith(find)) {
				return header[i].trim();
			}
		}
		return null;
	}

	/**
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// Expects the path of a file written by serialize as the first argument, and prints the
		// deserialized message as text in the platform charset.
		File f = new File(args[0]);

		if (!f.exists()) {
			throw new Exception("file does not exists :" + f.getAbsolutePath());
		}

		SOAPMessage soap = new SoapSerializer_12(new STLSysOut()).deserialize(f);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soap.writeTo(out);

		System.out.println("SOAPMessage :" + f.getAbsolutePath() + "\n\n" + new String(out.toByteArray()));
	}
}
