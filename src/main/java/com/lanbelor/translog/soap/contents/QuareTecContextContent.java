/*
 * Log content wrapping a SOAPMessageContext. write serialises the context's message, parses the
 * bytes into a DOM and dumps the root element. The dump is pretty-printed or goes through the
 * transformer path, depending on the STL config. Any failure returns the stack trace text as the
 * content bytes instead of throwing. Reading back is not supported.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.generalpurpose.utils.java.JavaTool;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlDumpUtil;

import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.w3c.dom.Document;

public class QuareTecContextContent extends STLContent<SOAPMessageContext> {

   public QuareTecContextContent(SOAPMessageContext content, String description) {
      super(content, description);
   }

   
   public byte[] write(STL l) {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         getContent().getMessage().writeTo(baos);
         // The message is written out and parsed again so that the XML dump utilities can work on
         // a DOM element.
         ByteArrayInputStream bias = new ByteArrayInputStream (baos.toByteArray());
         Document doc = new XmlReader().read(bias);
         // A missing config counts as pretty printing; only an explicit prettyPrintXml of false
         // selects the transformer output.
         if (l.cfg() == null || l.cfg() != null && l.cfg().prettyPrintXml()) {
        	return XmlDumpUtil.elemToByteA(doc.getDocumentElement());
         }
         else return XmlDumpUtil.elemToByteATransformer(doc.getDocumentElement());
      }
      catch (Exception e) {
         e.printStackTrace();
         return JavaTool.stacktraceToString(e).getBytes();
      }
   }

   
   @Override
   public SOAPMessageContext read(byte[] out) {
      throw new IllegalArgumentException("QuareTecContextContent - read not impl");
   }
   
   
   public String getType() {
      return STLContentTypes.SOAP.name();
   }
   
   
}
