/*
 * Tests the syslog processor of the shipped config/STLConfig.xml, rewritten to send to a loopback
 * UDP socket on a free port and to index into a temporary store. The first test runs STLSysLogTest
 * in a separate JVM. It checks the five datagrams for level, ident and stack trace, then checks
 * the one Lucene document the same run indexed. The second test logs in-process after raising the
 * processor level and turning off the level and method prefixes, so only the WARN message arrives,
 * as bare text.
 */
package com.lanbelor.translog.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLFac;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.lucene.STLFileAccess;
import com.lanbelor.translog.lucene.STLUtil;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.TopDocs;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class STLSysLogTestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new folder per test, created before config() writes its path into the file.
	 */
	private File store;

	@Before
	public void store() throws Exception {
		store = tmp.newFolder();
	}

	/**
	 * The shipped config with the syslog processor pointed at the given port, the store in the
	 * folder store, and each given text replaced by the one after it.
	 */
	private File config(int port, String... replacements) throws Exception {
		// Read relative to the working directory, so the tests must run from the project root.
		String cfg = new String(Files.readAllBytes(new File("config/STLConfig.xml").toPath()), StandardCharsets.UTF_8);
		// Replaces the shipped port 5514 and the relative store path.
		cfg = cfg.replace("port=\"5514\"", "port=\"" + port + "\"").replace("../data/stlindex", store.getAbsolutePath());
		// The arguments are pairs: each even-index text is replaced by the one after it. An odd
		// count throws an ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2)
			cfg = cfg.replace(replacements[i], replacements[i + 1]);
		File f = new File(tmp.newFolder(), "STLConfig.xml");
		Files.write(f.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Collects datagrams until none arrives for the current timeout, then returns them, possibly
	 * none. The first wait is 20 s, which allows for a child JVM to start. After each packet the
	 * wait drops to 2 s, so the list ends after 2 s of silence.
	 */
	private static List<String> receive(DatagramSocket socket) throws Exception {
		List<String> msgs = new ArrayList<>();
		socket.setSoTimeout(20000);
		try {
			while (true) {
				// 65535 bytes holds any UDP payload, so no message is cut.
				DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
				socket.receive(p);
				msgs.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				socket.setSoTimeout(2000);
			}
		} catch (SocketTimeoutException e) {
			return msgs;
		}
	}

	@Test
	public void startSendsFiveMessagesWithLevelAndIdent() throws Exception {
		// Port 0 binds a free port on loopback. The port goes into the config, and the socket
		// closes with the try.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			File cfg = config(socket.getLocalPort());
			// The child's classpath is target/classes plus the trimmed contents of
			// target/classpath.txt, which must exist.
			String cp = "target/classes" + File.pathSeparator + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
			// Runs the test main with the config in a new JVM. Its output and error go to a
			// temporary file, so the child cannot block on a full pipe.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File(cp).getPath(), "-Dstl.config=" + cfg.getAbsolutePath(),
					STLSysLogTest.class.getName()).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
			List<String> msgs = receive(socket);
			// Waits only after the messages were collected. The child must then exit with 0.
			assertEquals(0, p.waitFor());
			assertEquals(msgs.toString(), 5, msgs.size());
			String ident = "<SpiritXDS/XdsRegistryProxy/XdsRegistry 23/test> ";
			assertTrue(msgs.get(0), msgs.get(0).endsWith("INFO " + ident + "hello"));
			assertTrue(msgs.get(1), msgs.get(1).endsWith("WARN " + ident + "hello warn"));
			// The exception's stack trace follows in the same datagram, and its first frame is
			// STLSysLogTest.main.
			assertTrue(msgs.get(2), msgs.get(2).contains("EMERGENCY " + ident + "java.lang.Exception: test error\n\tat " + STLSysLogTest.class.getName() + ".main"));
			assertTrue(msgs.get(3), msgs.get(3).contains("WARN " + ident + "java.lang.Exception: Warn message\n\tat "));
			assertTrue(msgs.get(4), msgs.get(4).contains("ALERT " + ident + "java.lang.Exception: Alert message\n\tat "));

			// the lucene processor of the shipped config indexes the same log
			String seg = STLUtil.segmentsInfo(store).get(0).name();
			IndexSearcher s = STLFileAccess.instance().index(store).searcher(seg);
			TopDocs docs = s.search(new MatchAllDocsQuery(), 10);
			assertEquals(1, docs.totalHits);
			// Expects 1 + 2 + 16 + 64 = 83, that is four bits, matching the four distinct levels
			// among the five messages, with WARN twice.
			assertEquals((1 << 0) + (1 << 1) + (1 << 4) + (1 << 6) + "", s.doc(docs.scoreDocs[0].doc).get(STLTag.TAG_LEVEL_NAME.key()));
			s.getIndexReader().close();
		}
	}

	@Test
	public void processorLevelAndFlagsDecideWhatIsSent() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Turns both message flags off. The leading tab matches only the level attribute
			// written that way in the shipped file, raising it from INFO to WARN.
			File cfg = config(socket.getLocalPort(), "addLevelToMsg=\"true\" addMethodToMsg=\"true\"", "addLevelToMsg=\"false\" addMethodToMsg=\"false\"",
					"\tlevel=\"INFO\"", "\tlevel=\"WARN\"");
			System.setProperty("stl.config", cfg.getPath());
			STL l = new STLFac(STLType.Backend, STLDevice.SpiritXDS, STLActor.XdsRegistryProxy, new STLActorInstance("i"), new STLAction("a"),
					STLCurrentThreadPolicy.SingleInstanceOnThread).instantiate(new STLAction("levels"));
			// Below WARN, so no datagram should result.
			l.info("not sent");
			l.warn("sent plain");
			l.commit();
			List<String> msgs = receive(socket);
			assertEquals(msgs.toString(), 1, msgs.size());
			assertTrue(msgs.get(0), msgs.get(0).endsWith(" sent plain"));
			// Without the level and method flags the text carries neither the level name nor the
			// bracketed ident.
			assertFalse(msgs.get(0), msgs.get(0).contains("WARN") || msgs.get(0).contains("<SpiritXDS"));
		} finally {
			// Cleared even when an assertion fails, so later tests do not read this config.
			System.clearProperty("stl.config");
		}
	}
}
