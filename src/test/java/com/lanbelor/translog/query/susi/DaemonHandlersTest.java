/*
 * Runs the daemon handlers end to end, one pass at a time. Each test builds a log store through
 * LuceneStoreSupport and writes a SusiCfg that names a handler class by its classLoadName. It then
 * gets daemon "d" through daemon(), calls runOnce, and checks the zips, query files or segment
 * folders left behind. Export results are read back with entries(), which turns each zip entry
 * into a JSON log, and buffers(), which resolves a log's BUF references to buffer text and
 * metadata. The last test starts the export main class in a separate JVM with the shipped config,
 * and the stl.config property is cleared after every test so a value set in one test does not
 * reach the next.
 */
package com.lanbelor.translog.query.susi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONObject;
import com.lanbelor.sfsbuffer.SDataFileReadRsp;
import com.lanbelor.sfsbuffer.SDataFileStoreRq;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.service.SusiServiceStartStop;
import com.lanbelor.susi.core.service.daemon.SusiDaemon;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLMsgBase;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.lucene.LuceneStoreSupport;
import com.lanbelor.translog.lucene.STLProcObjLuceneIndex;
import com.lanbelor.translog.lucene.STLSegmentState;
import com.lanbelor.translog.lucene.STLUtil;
import com.lanbelor.translog.lucene.VelleRio;
import com.lanbelor.translog.lucene.VelleRioCfg;
import com.lanbelor.translog.lucene.VelleRioSegment;
import com.lanbelor.translog.lucene.VelleRioSegmentInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.lucene.document.Document;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DaemonHandlersTest {

	/**
	 * Package prefix; joined with a simple class name, it forms each classLoadName in the
	 * generated daemon configs.
	 */
	private static final String H = "com.lanbelor.translog.query.susi.";

	/**
	 * A fresh folder per test; every store, scan, export and config folder below is created inside
	 * it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		System.clearProperty("stl.config");
	}

	/**
	 * a store with two "exp" logs and one "other" log, each with a content buffer
	 */
	private File sourceStore() throws Exception {
		File store = tmp.newFolder();
		// Sets the store that the logs from FAC below are written to; the handlers later get this
		// same folder as their indexes.
		LuceneStoreSupport.useStore(tmp.newFolder(), store, "useCommitThread=\"false\"");
		// Two "exp" and one "other", so ACT:exp matches two logs and ACT:other one; the export and
		// import counts below rely on this split.
		for (String action : new String[] { "exp", "exp", "other" }) {
			STL l = LuceneStoreSupport.FAC.instantiate(new STLAction(action));
			l.startPart("com.x.Svc", "call");
			l.info("log of " + action);
			// The content text "content of <action>" is what buffers() and the assertions look for
			// after export, import or merge.
			l.addContent(STLLevel.INFO, new STLContentString("content of " + action, "rq"));
			l.commit();
		}
		return store;
	}

	private SusiDaemon daemon(String handlers) throws Exception {
		// Runs before the config is parsed, because the daemon and its handlers are built from it.
		COBClassModelSTL.init();
		File cfg = new File(tmp.newFolder(), "susi.xml");
		// The handler XML is wrapped in a Daemon element with key "d", which is the key the next
		// line looks up.
		Files.writeString(cfg.toPath(), "<SusiCfg><Daemon key=\"d\">" + handlers + "</Daemon></SusiCfg>");
		// The caller must still call runOnce; building the daemon runs no handler.
		return (SusiDaemon) ((SusiCfg) new SUSICfgAccess(cfg.getPath()).cs()).filter().service("d");
	}

	/**
	 * the JSON logs of the zip by their ID
	 */
	private static Map<String, JSONObject> entries(File zip) throws Exception {
		Map<String, JSONObject> logs = new HashMap<>();
		try (ZipFile z = new ZipFile(zip)) {
			// The entries are collected into a list first and then read one by one; each entry
			// name is the map key and its bytes are decoded as UTF-8 JSON.
			for (ZipEntry e : z.stream().toList())
				logs.put(e.getName(), new JSONObject(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8)));
		}
		return logs;
	}

	/**
	 * the buffer texts of an exported log, with their metadata
	 */
	private static Map<String, String> buffers(JSONObject log) {
		Map<String, String> texts = new HashMap<>();
		// Each BUF reference starts with a key of the same log, ending at the first '|'. For
		// example, "b1|..." looks up log.get("b1"), an object with "buffer" and "metadata". A
		// reference without '|' makes substring throw.
		JSONArray refs = (JSONArray) log.get("BUF");
		for (int i = 0; i < refs.length(); i++) {
			String ref = (String) refs.get(i);
			JSONObject buffer = (JSONObject) log.get(ref.substring(0, ref.indexOf('|')));
			// Keyed by buffer text, so two buffers with the same text collapse into one entry.
			texts.put((String) buffer.get("buffer"), (String) buffer.get("metadata"));
		}
		return texts;
	}

	@Test
	public void exportWritesEveryMatchedLogWithItsBuffersIntoOneZip() throws Exception {
		File source = sourceStore();
		File scanDir = tmp.newFolder(), exportDir = tmp.newFolder();
		// Without continuesExecution the query file runs once and is renamed to once.xml_OK, as
		// checked at the end.
		Files.writeString(new File(scanDir, "once.xml").toPath(), "<STLExport><ExportSTLQuery query=\"ACT:exp\"/></STLExport>");
		// With continuesExecution="true" the file stays under its name and gets a startDate
		// written back into it.
		Files.writeString(new File(scanDir, "again.xml").toPath(), "<STLExport><ExportSTLQuery query=\"ACT:other\" continuesExecution=\"true\"/></STLExport>");
		// A single pass reads both query files from the scan directory.
		daemon("<Export classLoadName=\"" + H + "STLIndexLogExportHandler\" scanDir=\"" + scanDir + "\" exportDir=\"" + exportDir + "\" indexes=\""
				+ source + "\"/>").runOnce();

		File[] zips = exportDir.listFiles();
		// Both queries land in one zip: 2 exp logs plus 1 other gives the 3 entries checked next.
		assertEquals(1, zips.length);
		Map<String, JSONObject> logs = entries(zips[0]);
		assertEquals(3, logs.size());
		for (JSONObject log : logs.values()) {
			String action = (String) log.get("ACT");
			assertTrue(buffers(log).containsKey("content of " + action));
			// The log's own info message is exported as a buffer too, with "INFO: log of <action>"
			// in its text.
			assertTrue(buffers(log).keySet().stream().anyMatch(b -> b.contains("INFO: log of " + action)));
			assertEquals(2, ((JSONArray) log.get("PAT")).length());
		}
		assertTrue(new File(scanDir, "once.xml_OK").exists());
		assertTrue(new File(scanDir, "again.xml").exists());
		// 17 digits is the length of the yyyyMMddHHmmssSSS format used in the next test; (?s) lets
		// the dots cross line breaks.
		assertTrue(Files.readString(new File(scanDir, "again.xml").toPath()).matches("(?s).*startDate=\"\\d{17}\".*"));
	}

	@Test
	public void exportDrainsEverySegmentIntoAZipOfItsOwnAndKeepsTheStartDateOfAFailedQuery() throws Exception {
		File store = tmp.newFolder();
		LuceneStoreSupport.useStore(tmp.newFolder(), store, "useCommitThread=\"false\"");
		// Three exp logs go into the current segment.
		for (int i = 0; i < 3; i++) {
			STL l = LuceneStoreSupport.FAC.instantiate(new STLAction("exp"));
			l.info("log " + i);
			l.commit();
		}
		// one more in yesterday's segment, which has fewer logs than a page
		STL l = LuceneStoreSupport.FAC.instantiate(new STLAction("importer"));
		// The Lucene processor object of this log gives access to the segment store, so a log can
		// be written into another segment.
		STLProcObjLuceneIndex po = (STLProcObjLuceneIndex) ((STLMsgBase) l).getProcessorObj(STLProcObjLuceneIndex.class);
		// 24 * 3600 * 1000L = 86,400,000 ms, one day before now.
		long day = System.currentTimeMillis() - 24 * 3600 * 1000L;
		VelleRioSegment old = po.luceneSegment().lucene().segmentForWrite(day);
		// CDA is the day-old time formatted as a 17-digit date, and ACT is "exp", so ACT:exp also
		// matches this log in the older segment.
		new STLProcObjLuceneIndex(l, po.processorLucene(), old).importJSON(new JSONObject("{\"ID\":\"old\",\"TID\":\"t\",\"TYP\":\"Backend\",\"DEV\":\"SpiritXDS\","
				+ "\"ACT\":\"exp\",\"ACR\":\"XdsRegistryProxy\",\"DUR\":\"1\",\"CDA\":\"" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(day)) + "\"}"));
		// The old segment is committed and its writer released before the export runs.
		old.commit();
		old.releaseWriteSegment();
		// This log's ACT is "importer", so ACT:exp does not match it.
		l.commit();

		File paged = tmp.newFolder(), failing = tmp.newFolder(), exportDir = tmp.newFolder();
		// streamSize="2" pages the matches two at a time, fewer than the current segment holds.
		Files.writeString(new File(paged, "paged.xml").toPath(), "<STLExport><ExportSTLQuery query=\"ACT:exp\" streamSize=\"2\"/></STLExport>");
		// "ACT:(" cannot be parsed, so this query fails; continuesExecution keeps the file, and
		// the startDate it carries is checked below.
		String failingQuery = "<STLExport><ExportSTLQuery query=\"ACT:(\" continuesExecution=\"true\" startDate=\"20260101000000000\"/></STLExport>";
		Files.writeString(new File(failing, "failing.xml").toPath(), failingQuery);
		// scanDir takes a comma-separated list, so one pass covers both query folders.
		daemon("<Export classLoadName=\"" + H + "STLIndexLogExportHandler\" scanDir=\"" + paged + "," + failing + "\" exportDir=\"" + exportDir + "\" indexes=\""
				+ store + "\"/>").runOnce();

		File[] zips = exportDir.listFiles();
		// One zip for each segment that has matches: today's and yesterday's.
		assertEquals(2, zips.length);
		assertEquals(4, Math.max(entries(zips[0]).size(), entries(zips[1]).size()));
		// The file is byte-for-byte unchanged: a failed query does not get the new startDate that
		// a successful run writes (compare the first test).
		assertEquals(failingQuery, Files.readString(new File(failing, "failing.xml").toPath()));
	}

	@Test
	public void importServiceStoresPostedLogsWhereTheyCanBeQueried() throws Exception {
		File source = sourceStore();
		File exportDir = tmp.newFolder(), imported = tmp.newFolder();
		// The query is given inline in the Export element, so the scan directory stays empty;
		// renameAfterExecution="false" keeps it for later runs.
		daemon("<Export classLoadName=\"" + H + "STLIndexLogExportHandler\" scanDir=\"" + tmp.newFolder() + "\" exportDir=\"" + exportDir
				+ "\" indexes=\"" + source + "\"><ExportSTLQuery query=\"ACT:exp\" renameAfterExecution=\"false\"/></Export>").runOnce();

		// From here on, imported logs are stored in this folder.
		LuceneStoreSupport.useStore(tmp.newFolder(), imported, "useCommitThread=\"false\"");
		String url;
		// Binding port 0 picks a free port; the socket is closed before the service binds to it.
		try (ServerSocket s = new ServerSocket(0)) {
			url = "http://localhost:" + s.getLocalPort() + "/stl/import";
		}
		File cfg = new File(tmp.newFolder(), "susi.xml");
		Files.writeString(cfg.toPath(), "<SusiCfg><SpiritTransactionLog key=\"import\" url=\"" + url + "\"><I classLoadName=\"" + H
				+ "STLJsonZipImportHandlerHandler\"/></SpiritTransactionLog></SusiCfg>");
		// Starts every service in the config, including the HTTP import endpoint at url.
		SusiServiceStartStop.startAll(cfg.getPath());

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Posts the raw bytes of the single zip from the export above.
		c.getOutputStream().write(Files.readAllBytes(exportDir.listFiles()[0].toPath()));
		assertEquals("SUCCESS imported '2' logs", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// Maps the exported buffer texts to their metadata, so the imported metadata can be
		// compared below.
		Map<String, String> exported = new HashMap<>();
		for (JSONObject log : entries(exportDir.listFiles()[0]).values())
			exported.putAll(buffers(log));

		// the export daemon posts to the same service
		daemon("<Export classLoadName=\"" + H + "STLIndexLogExportHandler\" scanDir=\"" + tmp.newFolder() + "\" indexes=\"" + source
				+ "\"><WSE url=\"" + url + "\"/><ExportSTLQuery query=\"ACT:other\" renameAfterExecution=\"false\"/></Export>").runOnce();

		// Counts the documents per ACT value across the imported segment.
		Map<String, Integer> actions = new HashMap<>();
		String seg = STLUtil.segmentsInfo(imported).get(0).name();
		for (Document d : LuceneStoreSupport.docs(imported, seg)) {
			actions.merge(d.get("ACT"), 1, Integer::sum);
			if (d.get("ACT").equals("exp") || d.get("ACT").equals("other")) {
				List<String> texts = new ArrayList<>();
				for (String ref : d.getValues("BUF")) {
					SDataFileReadRsp b = LuceneStoreSupport.read(imported, seg, ref);
					String text = new String(b.data(), StandardCharsets.UTF_8);
					texts.add(text);
					if (d.get("ACT").equals("exp"))
						assertEquals(exported.get(text), SDataFileStoreRq.metadataToString(b.metadata()));
				}
				assertTrue(texts.toString(), texts.contains("content of " + d.get("ACT")));
			}
		}
		// 2 exp logs from the posted zip and 1 other log from the WSE run.
		assertEquals(2, (int) actions.get("exp"));
		assertEquals(1, (int) actions.get("other"));
	}

	@Test
	public void mergeAddsSegmentFoldersAndSkipsDataFileNameConflicts() throws Exception {
		File source = sourceStore();
		File scanDir = tmp.newFolder(), target = tmp.newFolder();
		// Name of the source store's first segment.
		String seg = STLUtil.segmentsInfo(source).get(0).name();
		// The segment is copied twice, once under its own name and once with "-again"; both copies
		// hold the same data file names.
		for (String copy : new String[] { seg, seg + "-again" }) {
			try (Stream<Path> files = Files.walk(new File(source, seg).toPath())) {
				// Casting the method reference to Iterable lets a for-each loop walk the stream,
				// which try-with-resources then closes.
				for (Path p : (Iterable<Path>) files::iterator) {
					Path to = new File(scanDir, copy).toPath().resolve(new File(source, seg).toPath().relativize(p));
					if (Files.isDirectory(p))
						Files.createDirectories(to);
					else if (!p.getFileName().toString().equals("write.lock"))
						Files.copy(p, to);
				}
			}
		}
		// The merge handler reads the segment folders from scanDir and writes into the LuceneIndex
		// target with mergeSegmentCount="1".
		daemon("<Merge classLoadName=\"" + H + "STLIndexMergeHandler\" scanDir=\"" + scanDir + "\" mergeSegmentCount=\"1\">"
				+ "<LuceneIndex classLoadName=\"com.lanbelor.translog.log.cfg.LuceneIndexProcessorCfg\" dir=\"" + target + "\" useCommitThread=\"false\"/>"
				+ "</Merge>").runOnce();

		String merged = STLUtil.segmentsInfo(target).get(0).name();
		assertEquals(seg, merged);
		// Only the 3 documents of the first copy arrive, because the second copy's data file names
		// conflict with them.
		assertEquals("the second copy is skipped", 3, LuceneStoreSupport.docs(target, merged).length);
		List<String> texts = new ArrayList<>();
		for (Document d : LuceneStoreSupport.docs(target, merged)) {
			for (String ref : d.getValues("BUF"))
				texts.add(LuceneStoreSupport.buffer(target, merged, ref));
		}
		assertTrue(texts.toString(), texts.contains("content of exp") && texts.contains("content of other"));
		// The merged segment has as many buffer files as the source segment, so the second copy
		// added none.
		assertEquals(new File(new File(source, seg), "buffer").list().length, new File(new File(target, merged), "buffer").list().length);
	}

	@Test
	public void spaceKeeperDeletesOldSegmentsAndZipsTheOlderOnes() throws Exception {
		File parent = tmp.newFolder(), index = new File(parent, "idx");
		VelleRio store = VelleRio.instance(new VelleRioCfg(index.getPath(), 3600 * 1000L, false, 50, 100));
		long now = System.currentTimeMillis();
		// h runs 3, 2, 1, 0, so the segment three hours back is written first and the current one
		// last.
		for (int h = 3; h >= 0; h--) {
			VelleRioSegment s = store.segmentForWrite(now - h * 3600 * 1000L);
			// One buffer per segment, with the text "hour <h>" and the metadata "m".
			s.bufferWriter().write(new com.lanbelor.sfsbuffer.SDataFileStoreRq(("hour " + h).getBytes(), 0, true, new String[] { "m" }));
			// The metadata is committed and the writer released, so the past segments can turn
			// read-only.
			s.metadataWriter().commit();
			s.releaseWriteSegment();
		}
		// the past segments close once their writer is done
		for (int i = 0; i < 100 && STLUtil.segmentsInfo(index).stream().filter(x -> x.state() == STLSegmentState.readOnly).count() < 3; i++)
			Thread.sleep(50);
		// The assertions expect segmentsInfo to list the newest segment first. With 4 segments and
		// maxCountSegmentsPerIndex 3, the last one in the list is deleted. With
		// unzippedSegmentsCount 1, only the first stays unzipped and the other two are zipped.
		List<VelleRioSegmentInfo> before = STLUtil.segmentsInfo(index);
		daemon("<Keeper classLoadName=\"" + H + "STLSpaceKeeperHandler\" indexes=\"" + parent + "\" maxCountSegmentsPerIndex=\"3\" unzippedSegmentsCount=\"1\"/>")
				.runOnce();

		List<VelleRioSegmentInfo> after = STLUtil.segmentsInfo(index);
		assertEquals(List.of(before.get(0).name(), before.get(1).name(), before.get(2).name()), after.stream().map(VelleRioSegmentInfo::name).toList());
		assertFalse(after.get(0).state() == STLSegmentState.zipped);
		for (int i = 1; i < 3; i++) {
			File segDir = new File(index, after.get(i).name());
			assertEquals(STLSegmentState.zipped, after.get(i).state());
			assertTrue(new File(segDir, after.get(i).name() + ".zip").exists());
			// Zipping a segment removes its buffer folder and metadata.stl, leaving the zip.
			assertFalse(new File(segDir, "buffer").exists() || new File(segDir, "metadata.stl").exists());
		}
		// The keeper's lock file is removed after its run.
		assertFalse(new File(index, "STLSpaceKeeperHandler.lock").exists());

		// an index whose lock another daemon holds is left alone, lock file and all
		File lock = new File(index, "STLSpaceKeeperHandler.lock"), holder = new File(tmp.newFolder(), "Hold.java");
		// A single-file Java program that locks the file given as its argument, prints "locked"
		// and then waits on stdin.
		Files.writeString(holder.toPath(), "public class Hold { public static void main(String[] a) throws Exception {"
				+ " new java.io.RandomAccessFile(a[0], \"rw\").getChannel().lock(); System.out.println(\"locked\"); System.in.read(); } }");
		// Uses the java launcher of the running JRE, which can run a single source file directly.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", holder.getPath(), lock.getPath()).start();
		try {
			// Blocks until the child prints "locked", so the lock is held before the keeper runs.
			new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			// With maxCountSegmentsPerIndex 1 the keeper would delete two segments if it ran; the
			// count of 3 below shows it skipped the index.
			daemon("<Keeper classLoadName=\"" + H + "STLSpaceKeeperHandler\" indexes=\"" + parent + "\" maxCountSegmentsPerIndex=\"1\"/>").runOnce();
			assertTrue(lock.exists());
			assertEquals(3, STLUtil.segmentsInfo(index).size());
		} finally {
			// Ending the child process releases its lock.
			p.destroy();
		}
	}

	@Test
	public void exportMainExportsTheLogsItMakesWithTheShippedConfig() throws Exception {
		File root = tmp.newFolder(), cfgDir = new File(root, "config");
		cfgDir.mkdirs();
		// Copies the shipped config files from the working directory's config folder.
		for (String f : new String[] { "STLConfig.xml", "STLlog4j.xml" })
			Files.copy(new File("config", f).toPath(), new File(cfgDir, f).toPath());
		// Cuts the run interval from 600000 ms to 1500 ms so an export happens within the polling
		// time below.
		String susi = Files.readString(new File("config/SUSI.xml").toPath()).replace("intervalMillis=\"600000\"", "intervalMillis=\"1500\"");
		// Each fixed port in the config is replaced with a free one so the child process can bind.
		for (String port : new String[] { "8095", "8097" }) {
			try (ServerSocket s = new ServerSocket(0)) {
				susi = susi.replace("localhost:" + port, "localhost:" + s.getLocalPort());
			}
		}
		Files.writeString(new File(cfgDir, "SUSI.xml").toPath(), susi);
		// Classpath is the compiled classes plus the entries listed in target/classpath.txt.
		String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator + Files.readString(new File("target/classpath.txt").toPath()).trim();
		// Runs the handler's main method in cfgDir, with stdout and stderr merged into out.txt for
		// the failure message.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, STLIndexLogExportHandler.class.getName()).directory(cfgDir)
				.redirectErrorStream(true).redirectOutput(new File(root, "out.txt")).start();
		try {
			File exportDir = new File(root, "data/export");
			// Polls up to 300 × 100 ms = 30 s.
			for (int i = 0; i < 300; i++) {
				Thread.sleep(100);
				File[] zips = exportDir.listFiles();
				// listFiles returns null until the export folder exists.
				for (int z = 0; zips != null && z < zips.length; z++) {
					try {
						for (JSONObject log : entries(zips[z]).values()) {
							assertTrue(((String) log.get("ACT")).startsWith("testSTLHistoLog_"));
							assertEquals(4, ((JSONArray) log.get("PAR")).length());
							// The first readable log is enough; its checks passed, so the test
							// ends.
							return;
						}
					} catch (java.util.zip.ZipException stillWritten) {
					}
				}
			}
			throw new AssertionError("no log exported: " + Files.readString(new File(root, "out.txt").toPath()));
		} finally {
			// Stops the child process whether the test passed or failed.
			p.destroy();
		}
	}
}
