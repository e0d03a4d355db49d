/*
 * Tests that SOAP loggers from a shared factory record HTTP requests and SOAP messages, either
 * into a Lucene index store or to standard output, and that the SOAP serializer keeps attachments
 * through a round trip. Each index test first writes a config through SoapTestSupport.useConfig.
 * It then instantiates a logger, adds content and commits. Last, it reads back the store's one
 * document and its buffers with doc(). The context-handler test checks that a context ID written
 * into a message by one logger is read back by another.
 */
package com.lanbelor.translog.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.sfsbuffer.SDataFileAccess;
import com.lanbelor.sfsbuffer.SDataFilePointer;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.lucene.STLFileAccess;
import com.lanbelor.translog.lucene.STLQueryParser;
import com.lanbelor.translog.lucene.STLUtil;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.util.Version;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuareTecTest {

	/**
	 * The action definition of the first test reads the root's kind attribute, X1, from this body.
	 * The item element is a child of order, never its parent.
	 */
	private static final String ORDER = "<s:order xmlns:s=\"urn:shop\" kind=\"X1\"><s:item>book</s:item></s:order>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		// The config file lives in a TemporaryFolder that the rule deletes after each test, so the
		// property must not outlive the test.
		System.clearProperty("stl.config");
	}

	/**
	 * Puts attributes into the root tag, for example logSoapEnv="true", and appends more after
	 * Processors, for example an STLActionDef block. The one processor indexes into store from
	 * DEBUG level.
	 */
	private String config(File store, String attributes, String more) {
		return "<STLConfig " + attributes + "><Processors><LuceneIndex classLoadName=\"com.lanbelor.translog.log.cfg.LuceneIndexProcessorCfg\""
				+ " processorClass=\"com.lanbelor.translog.lucene.STLMsgProcLuceneIndex\" level=\"DEBUG\" useCommitThread=\"false\" dir=\""
				+ store.getPath() + "\"/></Processors>" + more + "</STLConfig>";
	}

	/**
	 * the one document of the store and its buffers by description
	 */
	private static Document doc(File store, Map<String, byte[]> buffers) throws Exception {
		// Assumes the store has at least one segment and takes the first. An empty store throws
		// here.
		String seg = STLUtil.segmentsInfo(store).get(0).name();
		IndexSearcher s = STLFileAccess.instance().index(store).searcher(seg);
		// Takes the first hit of a match-all query, so the test must have committed exactly the
		// one document it checks.
		Document d = s.doc(s.search(new MatchAllDocsQuery(), 1).scoreDocs[0].doc);
		File dir = new File(new File(store, seg), "buffer");
		for (String ref : d.getValues(STLTag.TAG_BufferRef.key())) {
			// Splits on the literal "|*|". The limit -1 keeps trailing empty fields, so index 4
			// exists even when the last fields are empty. Field 0 is the data file pointer and
			// field 4 the description, such as "SoapRequest".
			String[] r = ref.split("\\|\\*\\|", -1);
			// Two references with the same description keep only the later bytes.
			buffers.put(r[4], SDataFileAccess.accessReadOnly(seg, dir, dir).readAll(SDataFilePointer.toDataFilePointer(r[0])).data());
		}
		// Only stored values and copied buffer bytes are returned, so the reader can be closed
		// before the caller asserts.
		s.getIndexReader().close();
		return d;
	}

	@Test
	public void soapLogRecordsHttpAndSoapAndTranslatesTheAction() throws Exception {
		File store = tmp.newFolder();
		// Action urn:order shows as Order and derives a sub-action from the kind attribute of
		// urn:shop's order element. That attribute holds X1, which shows as Express, so the
		// document's action becomes "Order.Express".
		SoapTestSupport.useConfig(tmp.newFolder(), config(store, "", "<STLActionDef><Action key=\"urn:order\" display=\"Order\""
				+ " specActionPath=\"BODY:NS:urn:shop,order,ATR:kind\"/><Action key=\"X1\" display=\"Express\"/></STLActionDef>"));
		// The initial action "unknown" does not survive, since the stored action is the derived
		// one.
		QuareTec l = SoapTestSupport.FAC.instantiate(new STLAction("unknown"));
		l.addHttpRequest(SoapTestSupport.request("127.0.0.1", "http://localhost:8080/stl/query", Map.of("x-forwarded-for", "127.0.0.2, 127.0.0.3")), null);
		SOAPMessage rq = SoapTestSupport.message("urn:order", ORDER, null);
		rq.getSOAPHeader().addChildElement("RelatesTo", "wsa").setTextContent("urn:uuid:earlier");
		l.addSoapRequest(rq, null);
		l.addSoapResponse(SoapTestSupport.message("urn:orderResponse", "<ok/>", null), null);
		// The HTTP header map is readable as a property before commit.
		assertEquals(Map.of("x-forwarded-for", "127.0.0.2, 127.0.0.3"), l.getProp(STLHttpRqContent.HTTP_INPUT_HEADER_MAP));
		l.commit();

		Map<String, byte[]> buffers = new HashMap<>();
		Document d = doc(store, buffers);
		assertEquals("Order.Express", d.get(STLTag.TAG_Action.key()));
		// a path whose second element is not under its first finds nothing
		assertNull(new SimpleXMLReader().getSinglePathValue("BODY:NS:urn:shop,item,order,ATR:kind", rq));
		assertEquals(List.of("127.0.0.2", "127.0.0.3", "127.0.0.1"), Arrays.asList(d.getValues(STLTag.TAG_InitHost.key())));
		// Recomputes the message ID the creator put into the header, to compare it with the
		// indexed IDs.
		String msgID = QuareTecUtil.getSOAPHeaderMsgID(rq.getSOAPHeader(), true);
		assertTrue(Arrays.asList(d.getValues(STLTag.TAG_IDIndex.key())).containsAll(
				List.of("urn:order", msgID, "http://localhost:1/stl", "urn:uuid:earlier", "X1", "Express")));
		assertTrue(Long.parseLong(d.get(STLTag.TAG_RQ_SIZE.key())) > 0 && Long.parseLong(d.get(STLTag.TAG_RSP_SIZE.key())) > 0);
		String soap = new String(buffers.get("SoapRequest"), StandardCharsets.UTF_8);
		// The ">\n" shows that the body was pretty-printed under a config with no prettyPrintXml
		// attribute.
		assertTrue(soap, soap.contains(">\n") && soap.contains("kind=\"X1\"") && soap.contains("<s:item>book</s:item>"));
		assertTrue(new String(buffers.get("HttpRequest")).contains("Header 'x-forwarded-for' :127.0.0.2, 127.0.0.3"));
		assertTrue(new String(buffers.get("SoapResponse")).contains("<ok"));

		String seg = STLUtil.segmentsInfo(store).get(0).name();
		IndexSearcher s = STLFileAccess.instance().index(store).searcher(seg);
		STLQueryParser p = new STLQueryParser(Version.LUCENE_48, STLTag.TAG_TXT_INDEX.key());
		// "order" and "query" must both be in the text index of the one document. The word "query"
		// occurs only in the request URL's path.
		assertEquals(1, s.search(p.parse("TXT:order AND TXT:query"), 1).totalHits);
		assertEquals(1, s.search(p.parse("ACT:Order.Express"), 1).totalHits);
		s.getIndexReader().close();
	}

	@Test
	public void soapIsLoggedSerializedOrAsPlainText() throws Exception {
		File store = tmp.newFolder();
		// logSoapEnv adds a "SoapRequest-Env" buffer holding the serialized message, which
		// SoapSerializer_12 can deserialize.
		SoapTestSupport.useConfig(tmp.newFolder(), config(store, "logSoapEnv=\"true\"", ""));
		QuareTec l = SoapTestSupport.FAC.instantiate(new STLAction("env"));
		l.addSoapRequest(SoapTestSupport.message("urn:order", ORDER, null), null);
		l.commit();
		Map<String, byte[]> buffers = new HashMap<>();
		doc(store, buffers);
		SOAPMessage back = new SoapSerializer_12(new STLSysOut()).deserialize(buffers.get("SoapRequest-Env"));
		assertEquals("X1", QuareTecUtil.getBodyRootElem(back).getAttribute("kind"));

		store = tmp.newFolder();
		// A new store and config for the second case. With prettyPrintXml="false" the body keeps
		// its original text, with no line breaks inserted.
		SoapTestSupport.useConfig(tmp.newFolder(), config(store, "prettyPrintXml=\"false\"", ""));
		l = SoapTestSupport.FAC.instantiate(new STLAction("plain"));
		l.addSoapRequest(SoapTestSupport.message("urn:order", ORDER, null), null);
		l.commit();
		buffers.clear();
		doc(store, buffers);
		String text = new String(buffers.get("SoapRequest"), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("kind=\"X1\"><s:item>book</s:item></s:order>") && !text.contains(">\n"));
	}

	@Test
	public void contextHandlersWriteAndReadTheContextHeader() throws Exception {
		// The same exchange is run once per content-processor class, and each run gets its own
		// config.
		for (String handler : new String[] { "ElgaContextCallBack", "SpiritContextCallBack", "SpiritContextCallBackBase" }) {
			SoapTestSupport.useConfig(tmp.newFolder(), "<STLConfig><SoapContentProcessors><H classLoadName=\"com.lanbelor.translog.soap." + handler
					+ "\"/></SoapContentProcessors></STLConfig>");
			QuareTec sender = SoapTestSupport.FAC.instantiate(new STLAction("send"));
			sender.contextID("urn:uuid:ctx-1");
			// The creator callback, built with the sender, writes the sender's context into the
			// new message.
			SOAPMessage msg = SoapTestSupport.message("urn:order", ORDER, new QuareTecMsgCreatorCallBack(sender, true));
			QuareTec receiver = SoapTestSupport.FAC.instantiate(new STLAction("receive"));
			receiver.addSoapRequest(msg, null);
			// The receiver gets the context ID from the message alone. Its context ref ID is the
			// sending message's ID.
			assertEquals(handler, "urn:uuid:ctx-1", receiver.contextID());
			assertEquals(handler, QuareTecUtil.getSOAPHeaderMsgID(msg.getSOAPHeader(), true), receiver.contextRefID());
		}
	}

	@Test
	public void sysOutPrintsTheRequestAndTheSoapMessages() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures standard output with autoflush. The finally block restores it, even if logging
		// throws, so later tests are not left printing into the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			QuareTec l = new QuareTecSysOut(new STLShouldLog(STLLevel.INFO));
			l.addHttpRequest(SoapTestSupport.request("127.0.0.1", "http://localhost:8080/stl/query", Map.of()), null);
			l.addSoapRequest(SoapTestSupport.message("urn:order", ORDER, null), null);
			l.addSoapResponse(SoapTestSupport.message("urn:orderResponse", "<ok/>", null), null);
		} finally {
			System.setOut(old);
		}
		String text = out.toString();
		assertTrue(text, text.contains("<---> HttpServletRequest <---> HTTP/1.1 from '127.0.0.1' to 'http://localhost:8080/stl/query'"));
		assertTrue(text, text.contains("SOAP/SoapRequest\n") && text.contains("urn:order</wsa:Action>"));
		assertTrue(text, text.contains("SOAP/SoapResponse\n") && text.contains("<ok"));
		// No config here sets logSoapEnv, so the serialized form must not be printed.
		assertFalse(text, text.contains("SoapRequest-Env"));
	}

	@Test
	public void serializerKeepsAttachmentsAndItsMainPrintsAFile() throws Exception {
		SOAPMessage msg = SoapTestSupport.message("urn:order", ORDER, null);
		AttachmentPart part = msg.createAttachmentPart("attached text", "text/plain");
		part.setContentId("<att-1>");
		msg.addAttachmentPart(part);
		// saveChanges updates the MIME headers so the attachment is written with the message.
		msg.saveChanges();
		File f = tmp.newFile();
		new SoapSerializer_12(new STLSysOut()).serialize(msg, f);
		// a stream that gives at most 100 bytes a read
		SOAPMessage back = new SoapSerializer_12(new STLSysOut()).deserialize(new FilterInputStream(new FileInputStream(f)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}
		});
		AttachmentPart a = (AttachmentPart) back.getAttachments().next();
		assertEquals("<att-1>", a.getContentId());
		assertEquals("attached text", new String(a.getRawContentBytes(), StandardCharsets.UTF_8));
		assertEquals("order", QuareTecUtil.getBodyRootElem(back).getLocalName());

		// a message without header, so without WS-Addressing Action
		SOAPMessage noHeader = SoapTestSupport.message("urn:order", ORDER, null);
		// Without a header the message has no WS-Addressing Action. The clone's Content-Type must
		// then carry no action parameter.
		noHeader.getSOAPHeader().detachNode();
		SOAPMessage clone = new SoapSerializer_12(new STLSysOut()).cloneSoapMessage(noHeader, false);
		assertEquals("order", QuareTecUtil.getBodyRootElem(clone).getLocalName());
		assertFalse(clone.getMimeHeaders().getHeader("Content-Type")[0].contains("action"));

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// main is given a file path. Its output starts with the absolute path and includes the
			// attachment text.
			SoapSerializer_12.main(new String[] { f.getPath() });
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().startsWith("SOAPMessage :" + f.getAbsolutePath()) && out.toString().contains("attached text"));
	}
}
