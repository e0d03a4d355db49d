/*
 * Exercises the VelleRio segment store: write segments picked by time, a past segment turning
 * readOnly once its writers are released, reopening a store from a copied folder, the lock file,
 * and IntKeySet. stateOf scans segmentsInfo for a name and gives null when it is absent.
 * awaitState polls it every 50 ms up to 100 times, about 5 s, and returns the last state seen
 * whether or not it matched, so callers assert on the result.
 */
package com.lanbelor.translog.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VelleRioTest {

	/**
	 * 3,600,000 ms; passed to VelleRioCfg and used to build times one or two hours before now.
	 */
	private static final long HOUR = 3600 * 1000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static STLSegmentState stateOf(File dir, String seg) throws Exception {
		for (VelleRioSegmentInfo i : STLUtil.segmentsInfo(dir)) {
			if (i.name().equals(seg))
				return i.state();
		}
		return null;
	}

	private static STLSegmentState awaitState(File dir, String seg, STLSegmentState state) throws Exception {
		for (int i = 0; i < 100 && stateOf(dir, seg) != state; i++)
			Thread.sleep(50);
		return stateOf(dir, seg);
	}

	@Test
	public void pastSegmentClosesOnceItsWritersAreDoneWithAndWithoutCommitThread() throws Exception {
		// The same checks run with the commit thread on and off, each time in a new folder.
		for (boolean commitThread : new boolean[] { true, false }) {
			File dir = tmp.newFolder();
			VelleRio store = VelleRio.instance(new VelleRioCfg(dir.getPath(), HOUR, commitThread, 50, 100));
			long now = System.currentTimeMillis();
			VelleRioSegment old = store.segmentForWrite(now - HOUR);
			VelleRioSegment cur = store.segmentForWrite(now);
			assertSame(cur, store.segmentForWrite(now));
			// With one extra user added, the first release leaves the past segment in write state
			// and only the second lets it turn readOnly.
			old.increaseSegmentWriteUsers();
			old.releaseWriteSegment();
			Thread.sleep(300);
			assertEquals("still used", STLSegmentState.write, stateOf(dir, old.name()));
			old.releaseWriteSegment();
			assertEquals(STLSegmentState.readOnly, awaitState(dir, old.name(), STLSegmentState.readOnly));
			// segmentForWrite(now) was called twice, so cur is released twice, yet it stays in
			// write state.
			cur.releaseWriteSegment();
			cur.releaseWriteSegment();
			Thread.sleep(300);
			assertEquals("its slot is now", STLSegmentState.write, stateOf(dir, cur.name()));
		}
	}

	@Test
	public void storeReopensItsWriteSegmentAfterRestart() throws Exception {
		File dir = tmp.newFolder();
		VelleRio store = VelleRio.instance(new VelleRioCfg(dir.getPath(), HOUR, false, 50, 100));
		long now = System.currentTimeMillis();
		VelleRioSegment old = store.segmentForWrite(now - 2 * HOUR);
		// A buffer and a metadata commit give the old segment content on disk before it is
		// released.
		old.bufferWriter().write(new com.lanbelor.sfsbuffer.SDataFileStoreRq("old log".getBytes(), 0, true, new String[] { "m" }));
		old.metadataWriter().commit();
		VelleRioSegment cur = store.segmentForWrite(now);
		old.releaseWriteSegment();
		awaitState(dir, old.name(), STLSegmentState.readOnly);

		// a copy of the folder is what the next start of the program finds
		File copy = tmp.newFolder();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = copy.toPath().resolve(dir.toPath().relativize(p));
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else if (!p.getFileName().toString().equals("write.lock"))
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		VelleRio restarted = VelleRio.instance(new VelleRioCfg(copy.getPath(), HOUR, false, 50, 100));
		VelleRioSegment reopened = restarted.segmentForWrite(now);
		// The restarted store reopens the segment that was being written rather than making a new
		// one.
		assertEquals(cur.name(), reopened.name());
		assertSame(reopened, restarted.segmentForWrite(now + 1));
		VelleRioSegment read = restarted.segmentForRead(old.name());
		assertEquals(old.name(), read.name());
		// a segment that is not there leaves the known ones as they are
		try {
			// Asking for a segment that is not there throws; the asserts after it show the
			// segments already handed out are returned as the same objects.
			restarted.segmentForRead("19990101000000");
			fail();
		} catch (Exception notThere) {
		}
		assertSame(read, restarted.segmentForRead(old.name()));
		assertSame(reopened, restarted.segmentForWrite(now));
	}

	@Test
	public void lockFileReadsItsWholeContentEachTime() throws Exception {
		STLFileLock lock = new STLFileLock(new File(tmp.newFolder(), "x.stl"));
		lock.lockFile("20260101000000");
		// Reading twice returns the whole written string both times.
		assertEquals("20260101000000", new String(lock.readFile()));
		assertEquals("20260101000000", new String(lock.readFile()));
	}

	@Test
	public void intKeySetMainFindsTheHundredKeys() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			IntKeySet.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// main's output must be exactly two lines, each reporting size 100.
		assertTrue(out.toString(), out.toString().matches("(?s)done in :\\d+, size :100\ndone in :\\d+, size :100\n"));

		// what is left after the first key is removed
		IntKeySet<String> set = new IntKeySet<String>();
		set.add(1, "a");
		set.add(2, "b");
		set.remove(1);
		List<String> left = new ArrayList<String>();
		set.forEach(left::add);
		// Iteration after removing key 1 yields only the value of key 2.
		assertEquals(List.of("b"), left);
	}
}
