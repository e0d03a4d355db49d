/*
 * Starts two query services, A and B, in this JVM from generated SusiCfg files. B serves storeB,
 * while A serves storeA and reaches B through a WSE keyed "second". The tests talk only to A,
 * either through QuareTecQueryClient or with hand-built SOAP 1.2 posts from post(). They cover
 * listing, distinct counts, overview paging, statistics, buffer loading and the faults and errors
 * of failed requests. All stores and both services are static and set up once in startServers, so
 * every test shares the same data: three logs on A and one on B.
 */
package com.lanbelor.translog.query.susi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.SusiServiceStartStop;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.lucene.LuceneStoreSupport;
import com.lanbelor.translog.lucene.STLUtil;
import com.lanbelor.translog.query.QuareTecQueryClient;
import com.lanbelor.translog.query.STLMultiIndexQueryHandler;
import com.lanbelor.translog.query.STLQueryParser;
import com.lanbelor.translog.query.obj.STLBufferRq;
import com.lanbelor.translog.query.obj.STLBufferRqSegment;
import com.lanbelor.translog.query.obj.STLBufferRsp;
import com.lanbelor.translog.query.obj.STLDistinct;
import com.lanbelor.translog.query.obj.STLDistinctItem;
import com.lanbelor.translog.query.obj.STLDistinctRq;
import com.lanbelor.translog.query.obj.STLDistinctRsp;
import com.lanbelor.translog.query.obj.STLDto;
import com.lanbelor.translog.query.obj.STLInvalidateSearcherRq;
import com.lanbelor.translog.query.obj.STLListIndexRq;
import com.lanbelor.translog.query.obj.STLOverviewRq;
import com.lanbelor.translog.query.obj.STLOverviewRsp;
import com.lanbelor.translog.query.obj.STLSegmentInfo;
import com.lanbelor.translog.query.obj.STLStatRq;
import com.lanbelor.translog.query.obj.STLStatRsp;
import com.lanbelor.translog.soap.QuareTec;
import com.lanbelor.translog.soap.QuareTecSysOut;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Server A lists its own index and, through its WSE, the index of server B.
 */
public class QuareTecServiceTest {

	/**
	 * A class-wide folder, because the stores and running services outlive each single test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String urlA, urlB;
	static File storeA, storeB, requestLogs;
	/**
	 * Client-side log with level OFF, passed to every client call.
	 */
	static final QuareTec log = new QuareTecSysOut(new STLShouldLog(STLLevel.OFF));

	/**
	 * Every log gets the part com.x.Svc call_1, which shows up as the PartHisto field and a PAR
	 * tag; warn adds a WARN line to the INFO one.
	 */
	private static void writeLog(String action, String content, boolean warn) throws Exception {
		STL l = LuceneStoreSupport.FAC.instantiate(new STLAction(action));
		l.startPart("com.x.Svc", "call_1");
		l.info("working on " + action);
		if (warn)
			l.warn("slow");
		l.addContent(STLLevel.INFO, new STLContentString(content, "rq"));
		l.commit();
	}

	/**
	 * One QuareTecService keyed STLQueryService with six call-back handlers and a pool of four
	 * threads; indexes is inserted as the Indexes content.
	 */
	private static String susiConfig(String url, String indexes) {
		String h = "com.lanbelor.translog.query.susi.STL";
		return "<SusiCfg><QuareTecService key=\"STLQueryService\" url=\"" + url + "\"><Indexes>" + indexes + "</Indexes><ThreadPool size=\"4\"/>"
				+ "<H1 classLoadName=\"" + h + "ListIndexesCallBackHandler\"/><H2 classLoadName=\"" + h + "QueryDistinctCallBackHandler\"/>"
				+ "<H3 classLoadName=\"" + h + "QueryOverviewCallBackHandler\"/><H4 classLoadName=\"" + h + "QueryStatCallBackHandler\"/>"
				+ "<H5 classLoadName=\"" + h + "loadBufferCallBackHandler\"/><H6 classLoadName=\"" + h + "InvalidateSearcherCallBackHandler\"/>"
				+ "</QuareTecService></SusiCfg>";
	}

	/**
	 * Binds port 0 to learn a free port and releases it on return.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServers() throws Exception {
		storeA = tmp.newFolder();
		storeB = tmp.newFolder();
		requestLogs = tmp.newFolder();
		// Order matters: each useStore call switches where the logs from FAC go. B gets "remote",
		// A gets three logs, and requestLogs gets whatever is logged afterwards.
		LuceneStoreSupport.useStore(tmp.newFolder(), storeB, "useCommitThread=\"false\"");
		writeLog("remote", "remote buffer", false);
		LuceneStoreSupport.useStore(tmp.newFolder(), storeA, "useCommitThread=\"false\"");
		writeLog("order", "<rq>1</rq>", false);
		// The only warning, which gives the LVN counts INFO 4 and WARN 1.
		writeLog("order", "<rq>2</rq>", true);
		writeLog("cancel", "<rq>3</rq>", false);
		LuceneStoreSupport.useStore(tmp.newFolder(), requestLogs, "useCommitThread=\"false\"");

		urlA = "http://localhost:" + freePort() + "/stl/query";
		urlB = "http://localhost:" + freePort() + "/stl/query";
		File cfgB = tmp.newFile("B.xml"), cfgA = tmp.newFile("A.xml");
		Files.writeString(cfgB.toPath(), susiConfig(urlB, "<STLEndpoint key=\"b\" dir=\"" + storeB + "\"/>"));
		Files.writeString(cfgA.toPath(), susiConfig(urlA, "<STLEndpoint key=\"a\" dir=\"" + storeA + "\"/><WSE key=\"second\" url=\"" + urlB + "\"/>"));
		// B is started first and with the extra class name argument; A lists B through urlB.
		SusiServiceStartStop.main(new String[] { cfgB.getPath(), COBClassModelSTL.class.getName() });
		SusiServiceStartStop.main(new String[] { cfgA.getPath() });
	}

	private static QuareTecQueryClient client() throws Exception {
		// Every client call goes to A; B is reached only through A's WSE.
		return new QuareTecQueryClient(new WSEImpl(urlA), null, log);
	}

	/**
	 * the local segment first, then the one of server B
	 */
	private static List<STLSegmentInfo> segments() throws Exception {
		// The comparator puts A's segment before B's.
		List<STLSegmentInfo> segs = new ArrayList<>(client().listSegments(new STLListIndexRq("list"), log).getSegments());
		segs.sort((a, b) -> a.getIndexUrl().equals(urlA) ? -1 : 1);
		return segs;
	}

	/**
	 * a plain SOAP 1.2 post of the request element; the status and the response
	 */
	private static String post(String rq) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(urlA).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
		c.getOutputStream().write(("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
				+ "<env:Header><wsa:Action>com:spirit:stl:STLQueryRq</wsa:Action><wsa:MessageID>urn:uuid:plain</wsa:MessageID></env:Header>"
				+ "<env:Body>" + rq + "</env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8));
		// On a non-200 status the body is read from the error stream, so faults can be asserted as
		// text.
		try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
			return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Segment element for hand-built requests, built from a listed segment's dir, url and name.
	 */
	private static String segmentXml(STLSegmentInfo s) {
		return "<segment dir=\"" + s.getIndexDir() + "\" url=\"" + s.getIndexUrl() + "\" name=\"" + s.getSegName() + "\"/>";
	}

	@Test
	public void listGivesTheLocalSegmentsAndThoseOfTheSecondServer() throws Exception {
		List<STLSegmentInfo> segs = segments();
		// One segment from A's own store and one from B.
		assertEquals(2, segs.size());
		assertEquals(storeA.getPath(), segs.get(0).getIndexDir());
		assertEquals("localhost", segs.get(0).getIndexName());
		assertEquals(urlB, segs.get(1).getIndexUrl());
		assertEquals("second", segs.get(1).getIndexName());
		assertEquals(STLUtil.segmentsInfo(storeB).get(0).name(), segs.get(1).getSegName());

		// The raw list request must include the segments of both stores.
		String rsp = post("<STLQueryRq xmlns=\"com:spirit:stl\" Type=\"list\" searcherStateID=\"p\"/>");
		assertTrue(rsp, rsp.startsWith("200 ") && rsp.contains("dir=\"" + storeA.getPath() + "\"") && rsp.contains("dir=\"" + storeB.getPath() + "\""));
		// The request to A was itself logged into requestLogs.
		assertTrue("the request was logged", LuceneStoreSupport.docs(requestLogs, STLUtil.segmentsInfo(requestLogs).get(0).name()).length > 0);
	}

	private static Map<String, Map<String, Long>> distinct(List<STLSegmentInfo> segments, String... fieldNames) throws Exception {
		STLDistinctRq rq = new STLDistinctRq(null, null, null, "distinct", false, 100, fieldNames);
		rq.setSegments(new ArrayList<>(segments));
		STLDistinctRsp rsp = client().queryDistinct(rq, log);
		Map<String, Map<String, Long>> fields = new HashMap<>();
		// Turns the response into field name -> value -> count.
		for (STLDistinct f : rsp.getFields()) {
			Map<String, Long> items = new HashMap<>();
			for (STLDistinctItem i : f.getItems())
				items.put(i.getValue(), i.getCount());
			fields.put(f.getField(), items);
		}
		return fields;
	}

	@Test
	public void distinctCountsValuesLevelsAndMergesDurations() throws Exception {
		// The PartHisto: prefix selects a part histogram; the response names that field without
		// the prefix.
		Map<String, Map<String, Long>> fields = distinct(segments(), "ACT", "LVN", "DUR", "PartHisto:com.x.Svc.call_1");
		// A holds order ×2 and cancel ×1, and B holds remote ×1.
		assertEquals(Map.of("order", 2L, "cancel", 1L, "remote", 1L), fields.get("ACT"));
		// All four logs have an INFO line, and one has a WARN line.
		assertEquals(Map.of("INFO", 4L, "WARN", 1L), fields.get("LVN"));
		Map<String, Long> dur = fields.get("DUR");
		assertEquals(4L, (long) dur.get("COUNT"));
		Map<String, Long> durA = distinct(segments().subList(0, 1), "DUR").get("DUR"), durB = distinct(segments().subList(1, 2), "DUR").get("DUR");
		// Durations merge across servers: the minimum of the minimums, the maximum of the
		// maximums, and the sum of the totals.
		assertEquals(Math.min(durA.get("MIN"), durB.get("MIN")), (long) dur.get("MIN"));
		assertEquals(Math.max(durA.get("MAX"), durB.get("MAX")), (long) dur.get("MAX"));
		assertEquals(durA.get("TOTAL") + durB.get("TOTAL"), (long) dur.get("TOTAL"));
		assertTrue(fields.containsKey("com.x.Svc.call_1"));

		String plain = post("<STLQueryRq xmlns=\"com:spirit:stl\" Type=\"distinct\" searcherStateID=\"p\" fields=\"ACT\">" + segmentXml(segments().get(0))
				+ "</STLQueryRq>");
		assertTrue(plain, plain.contains("<field name=\"ACT\" type=\"distinct\">") && plain.contains("<item count=\"2\" value=\"order\"/>"));
		// Only A's segment was sent, so three documents were visited.
		assertTrue(plain, plain.contains("visitedDocCount=\"3\""));
	}

	@Test
	public void getAnswersAlive() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(urlA).openConnection();
		assertEquals(200, c.getResponseCode());
		// A plain GET answers with an ALIVE line naming the service.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("ALIVE STLQueryService "));
	}

	@Test
	public void overviewPagesNewestFirstPerSearcherState() throws Exception {
		// Page size 2 under searcherStateID "page".
		STLOverviewRq rq = new STLOverviewRq(null, null, null, "page", false, true, 2);
		rq.setAddPartDurationFields(true);
		rq.setSegments(new ArrayList<>(List.of(segments().get(0))));
		List<STLDto> first = client().queryOverview(rq, log).toSTLDtoList();
		// Newest first: cancel was written after the two order logs.
		assertEquals(List.of("cancel", "order"), List.of(first.get(0).get("ACT"), first.get(1).get("ACT")));
		assertArrayEquals(new String[] { "SpiritXDS.XdsRegistryProxy.i.cancel", "com.x.Svc.call_1" }, first.get(0).getMultiTag("PAR"));
		rq.setResetPage(false);
		// resetPage false continues with the same searcher state: 3 logs, 2 already sent, leaves
		// 1.
		assertEquals(1, client().queryOverview(rq, log).toSTLDtoList().size());

		STLInvalidateSearcherRq inv = new STLInvalidateSearcherRq(segments().get(0));
		inv.setSearcherStateID("page");
		client().invalidateSearcher(inv, log);
		// After invalidation the state starts over, so the first page again holds 2.
		assertEquals("a new searcher starts at the first page", 2, client().queryOverview(rq, log).toSTLDtoList().size());

		rq.setFields(new String[] { "ID" });
		rq.setResetPage(true);
		STLDto onlyID = client().queryOverview(rq, log).toSTLDtoList().get(0);
		// Limiting fields to ID returns only that key.
		assertEquals(java.util.Set.of("ID"), onlyID.keySet());

		// part durations are added for a caller of the query handler itself
		rq.setFields(null);
		// Calls STLMultiIndexQueryHandler directly and parses its raw answer.
		STLOverviewRsp direct = new STLQueryParser().parseOverviewRsp(new STLMultiIndexQueryHandler(urlA, log).queryOverview(rq));
		assertEquals(2, direct.toSTLDtoList().get(0).getMultiTag("PAT").length);
	}

	@Test
	public void statGivesHistogramsPerLocalSegment() throws Exception {
		STLStatRq rq = new STLStatRq(null, null, null, "stat", false, 100, "com.x.Svc.call_1");
		rq.setSegments(new ArrayList<>(segments()));
		STLStatRsp rsp = client().queryStatistic(rq, log);
		// the second server's segment gives no statistics but an error; the local one still answers
		assertEquals(1, rsp.getSegments().size());
		assertEquals(1, rsp.getErrors().size());
		assertEquals(storeA.getPath(), rsp.getSegments().get(0).getSegment().getIndexDir());
		assertEquals("com.x.Svc.call_1", rsp.getSegments().get(0).getFields().get(0).getField());
		// At least one histogram item counts all three local logs.
		assertEquals(3, rsp.getSegments().get(0).getFields().get(0).getItems().stream().mapToLong(i -> i.getCount()).max().getAsLong());
	}

	@Test
	public void loadBufferSendsTheBuffersAsAttachmentsFromBothServers() throws Exception {
		List<STLSegmentInfo> segs = segments();
		STLBufferRq rq = new STLBufferRq();
		List<String> expected = new ArrayList<>();
		for (STLSegmentInfo s : segs) {
			// Matches cancel on A and remote on B, one log per segment.
			STLOverviewRq ov = new STLOverviewRq(null, "ACT:remote OR ACT:cancel", null, null, "buf", false, true, 10);
			ov.setSegments(new ArrayList<>(List.of(s)));
			String[] refs = client().queryOverview(ov, log).toSTLDtoList().get(0).getMultiTag("BUF");
			for (String ref : refs) {
				// Only content buffers are requested; the buffer ID is the part of the reference
				// before the first '|'.
				if (ref.contains("|*|Content|*|"))
					rq.add(new STLBufferRqSegment(s, ref.substring(0, ref.indexOf('|'))));
			}
		}
		assertEquals(2, rq.size());
		STLBufferRsp rsp = client().loadBuffers(rq, log);
		// Requests keep the order of segs, so A's cancel buffer comes first.
		assertEquals("<rq>3</rq>", rsp.getBuffers().get(rq.get(0).getBufferIDs()[0]).getBuffer());
		assertEquals("remote buffer", rsp.getBuffers().get(rq.get(1).getBufferIDs()[0]).getBuffer());
		// The metadata holds the part name, the content name rq and Text, joined by |*|.
		assertArrayEquals(new String[] { "com.x.Svc.call_1|*|rq|*|Text" }, rsp.getBuffers().get(rq.get(1).getBufferIDs()[0]).getMetadata());
	}

	@Test
	public void faultsForHandlerExceptionsAndErrorsForUnreachableSegments() throws Exception {
		// Without a segment the service answers with HTTP 500 and a SOAP fault.
		String noSegment = post("<STLQueryRq xmlns=\"com:spirit:stl\" Type=\"overview\" searcherStateID=\"p\"/>");
		assertTrue(noSegment, noSegment.startsWith("500 ") && noSegment.contains("Fault") && noSegment.contains("NoSegmentSelected"));
		// A distinct request without fields fails to parse.
		String noFields = post("<STLQueryRq xmlns=\"com:spirit:stl\" Type=\"distinct\" searcherStateID=\"p\">" + segmentXml(segments().get(0))
				+ "</STLQueryRq>");
		assertTrue(noFields, noFields.startsWith("500 ") && noFields.contains("UnableToParseDistinctRq"));

		STLDistinctRq rq = new STLDistinctRq(null, null, null, "gone", false, 100, "ACT");
		// Points at a free port with nothing listening, so the call to it is refused.
		STLSegmentInfo gone = new STLSegmentInfo("/nowhere", "gone", "http://localhost:" + freePort() + "/stl/query", "", "", "", "x", "write");
		rq.setSegments(new ArrayList<>(List.of(segments().get(0), gone)));
		STLDistinctRsp rsp = client().queryDistinct(rq, log);
		// The unreachable segment becomes one error instead of failing the whole call.
		assertEquals(1, rsp.getErrors().size());
		STLOverviewRq ov = new STLOverviewRq(null, null, null, "gone", false, true, 10);
		ov.setSegments(new ArrayList<>(rq.getSegments()));
		assertEquals(1, client().queryOverview(ov, log).getErrors().size());
		assertTrue(rsp.getErrors().get(0).getStacktrace().contains("Connection refused"));
		STLDistinct act = rsp.getFields().stream().filter(f -> "ACT".equals(f.getField())).findFirst().get();
		// A's counts still arrive: 2 order plus 1 cancel.
		assertEquals(3, act.getItems().stream().mapToLong(STLDistinctItem::getCount).sum());
	}
}
