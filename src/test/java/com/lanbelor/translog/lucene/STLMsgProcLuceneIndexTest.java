/*
 * Drives the Lucene index processor end to end: each test writes a config through
 * LuceneStoreSupport, logs through a fresh STL, commits, and reads back the segment's documents
 * and buffers. The cases are one metadata document per committed log with its buffers, the discard
 * option when nothing reaches the processor, rebuilding a document from JSON, and duration values
 * from the group collector. clear removes stl.config after every test because useStore sets it for
 * the whole process.
 */
package com.lanbelor.translog.lucene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.json.JSONObject;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLMsgBase;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLTag;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class STLMsgProcLuceneIndexTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		System.clearProperty("stl.config");
	}

	/**
	 * the buffers of a document's BufferRefs by "mainType/type"
	 */
	private static Map<String, String> buffers(File store, String seg, Document doc) throws Exception {
		Map<String, String> buffers = new HashMap<>();
		for (String ref : doc.getValues(STLTag.TAG_BufferRef.key())) {
			// BufferRef fields are split at "|*|"; the third and fourth make the key, so
			// "x|*|6|*|Content|*|Text|*|rq" is filed as "Content/Text".
			String[] r = ref.split("\\|\\*\\|");
			// merge with concat joins several buffers of the same kind into one string instead of
			// the last one replacing the others.
			buffers.merge(r[2] + "/" + r[3], LuceneStoreSupport.buffer(store, seg, ref), String::concat);
		}
		return buffers;
	}

	@Test
	public void committedLogWritesBuffersAndOneMetadataDocument() throws Exception {
		File store = tmp.newFolder();
		LuceneStoreSupport.useStore(tmp.newFolder(), store, "useCommitThread=\"false\" deflaterLevel=\"6\"");
		STL l = LuceneStoreSupport.FAC.instantiate(new STLAction("order/get list"));
		l.addIndexIDs("PID-1");
		l.addSubTransactionMarker("sent-1");
		l.startPart("com.x.Svc", "call");
		l.info("hello");
		l.debug("dbg");
		l.addContent(STLLevel.INFO, new STLContentString("<a/>", "rq"));
		l.addMultiPartContent(STLLevel.INFO, new STLContentString("part one", "mp"));
		l.warn("failed", new IllegalStateException("boom"));
		// The thread log is committed before its parent; it lands in the same metadata document as
		// a LogBufferThread buffer, which is why only one document is expected.
		STL th = l.stlForThread("com.x.Worker", "Thread-0");
		th.info("in thread");
		th.commit();
		l.commit();

		List<VelleRioSegmentInfo> segs = VelleRioAccess.instance("LuceneIndex").segmentsInfo();
		assertEquals(1, segs.size());
		String seg = segs.get(0).name();
		Document[] docs = LuceneStoreSupport.docs(store, seg);
		assertEquals(1, docs.length);
		Document d = docs[0];
		assertEquals(l.getID().value(), d.get(STLTag.TAG_ID.key()));
		// The action "order/get list" is stored with slashes and spaces turned into dots.
		assertEquals("order.get.list", d.get(STLTag.TAG_Action.key()));
		// The expected value is the sum of three bits written as a decimal string: 64 + 128 + 16
		// gives "208".
		assertEquals((1 << 6) + (1 << 7) + (1 << 4) + "", d.get(STLTag.TAG_LEVEL_NAME.key()));
		assertTrue(Arrays.asList(d.getValues(STLTag.TAG_IDIndex.key())).containsAll(Arrays.asList("PID-1", l.getID().value())));
		assertArrayEquals(new String[] { "SpiritXDS.XdsRegistryProxy.i.order/get list", "com.x.Svc.call" }, d.getValues(STLTag.TAG_Parts.key()));
		assertEquals("sent-1", d.get(STLTag.TAG_SubRef.key()));

		Map<String, String> buffers = buffers(store, seg, d);
		String text = buffers.get("LongText/LogBuffer");
		// The content entry shows up in the text buffer as a "[{_RefID:" reference after the debug
		// line, while its body sits in its own Content/Text buffer checked below.
		assertTrue(text, text.contains("INFO: hello\nDEBUG: dbg\nINFO: [{_RefID:"));
		assertEquals("<a/>", buffers.get("Content/Text"));
		assertTrue(buffers.get("MultiPart_Content/Text"), buffers.get("MultiPart_Content/Text").contains("Text/mppart one"));
		assertTrue(buffers.get("Exception/java.lang.IllegalStateException").startsWith("java.lang.IllegalStateException: boom\n\tat "));
		assertTrue(buffers.get("LongText/LogBufferThread"), buffers.get("LongText/LogBufferThread").contains("INFO: in thread"));
	}

	@Test
	public void nothingIsWrittenWhenNothingLoggedAndDiscarding() throws Exception {
		File store = tmp.newFolder();
		LuceneStoreSupport.useStore(tmp.newFolder(), store, "useCommitThread=\"false\" discardMetadataIfNothingLogged=\"true\"");
		STL l = LuceneStoreSupport.FAC.instantiate(new STLAction("quiet"));
		// The trace entry is below the processor's DEBUG level, so with
		// discardMetadataIfNothingLogged no document is indexed and the buffer folder stays
		// missing or empty.
		l.trace("below the processor level");
		l.commit();
		String seg = STLUtil.segmentsInfo(store).get(0).name();
		assertEquals(0, LuceneStoreSupport.docs(store, seg).length);
		String[] data = new File(new File(store, seg), "buffer").list();
		assertTrue(data == null || data.length == 0);
	}

	@Test
	public void importJSONRebuildsTheDocumentAndWritesItsBuffers() throws Exception {
		File store = tmp.newFolder();
		LuceneStoreSupport.useStore(tmp.newFolder(), store, "useCommitThread=\"false\"");
		STL l = LuceneStoreSupport.FAC.instantiate(new STLAction("importer"));
		// The processor object attached to the log gives access to the processor config and the
		// Lucene store used to get a write segment.
		STLProcObjLuceneIndex po = (STLProcObjLuceneIndex) ((STLMsgBase) l).getProcessorObj(STLProcObjLuceneIndex.class);
		long time = System.currentTimeMillis();
		VelleRioSegment seg = po.luceneSegment().lucene().segmentForWrite(time);
		// Buffers listed under BUF are looked up in the same object under their id ("old-1"), PAR
		// and PAT pair up to make field p1 = "7", IHO "h1, h2" becomes two host values, and LVV
		// "6","3" becomes 64 + 8 = "72".
		new STLProcObjLuceneIndex(l, po.processorLucene(), seg).importJSON(new JSONObject("{\"ID\":\"imp-1\",\"TID\":\"t\",\"TYP\":\"Backend\","
				+ "\"DEV\":\"SpiritXDS\",\"ACT\":\"x.y\",\"ACR\":\"XdsRegistryProxy\",\"CDA\":\"" + time + "\",\"DUR\":\"12\",\"IHO\":\"h1, h2\","
				+ "\"LVV\":[\"6\",\"3\"],\"BUF\":[\"old-1|*|6|*|Content|*|Text|*|rq\"],\"old-1\":{\"buffer\":\"the request\",\"metadata\":\"a|*|rq|*|Text\"},"
				+ "\"PAR\":[\"p1\"],\"PAT\":[\"7\"]}"));
		seg.commit();
		// The segment was taken for writing above, so it is committed and released before the
		// log's own commit.
		seg.releaseWriteSegment();
		l.commit();

		Document d = Arrays.stream(LuceneStoreSupport.docs(store, seg.name())).filter(x -> "imp-1".equals(x.get("ID"))).findFirst().get();
		assertEquals((1 << 6) + (1 << 3) + "", d.get(STLTag.TAG_LEVEL_NAME.key()));
		assertArrayEquals(new String[] { "h1", "h2" }, d.getValues(STLTag.TAG_InitHost.key()));
		assertEquals("7", d.get("p1"));
		String ref = d.get(STLTag.TAG_BufferRef.key());
		// The buffer is written again under a new id, so the ref keeps its tail but no longer
		// starts with "old-1".
		assertTrue(ref, ref.endsWith("|*|6|*|Content|*|Text|*|rq") && !ref.startsWith("old-1"));
		assertEquals("the request", LuceneStoreSupport.buffer(store, seg.name(), ref));
	}

	@Test
	public void durationCollectorGivesPercentilesBetweenMinAndMax() throws Exception {
		File store = tmp.newFolder();
		LuceneStoreSupport.useStore(tmp.newFolder(), store, "useCommitThread=\"false\"");
		for (int i = 0; i < 3; i++) {
			STL l = LuceneStoreSupport.FAC.instantiate(new STLAction("a"));
			l.info("i");
			l.commit();
		}
		String seg = STLUtil.segmentsInfo(store).get(0).name();
		STLFileAccess.SIndexSearcher s = STLFileAccess.instance().index(store).searcher(seg);
		// A single duration field is collected, so groups()[0] holds all its values.
		MyGroupCollector c = new MyGroupCollector(new GroupCollectorField[] { new DurationGroupCollectorField() }, s);
		s.search(new org.apache.lucene.search.MatchAllDocsQuery(), c);
		Map<String, Long> dur = new HashMap<>();
		for (DistinctFieldInfo i : c.groups()[0].mapGrValues())
			dur.put(i.getValue(), i.getCount());
		// Eight named values are expected, and MIN, P_50, MAX and TOTAL must come in rising order.
		assertEquals(8, dur.size());
		assertTrue(dur.toString(), dur.get("MIN") <= dur.get("P_50") && dur.get("P_50") <= dur.get("MAX") && dur.get("MAX") <= dur.get("TOTAL"));
		s.getIndexReader().close();
	}
}
