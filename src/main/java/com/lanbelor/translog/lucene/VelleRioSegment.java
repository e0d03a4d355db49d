package com.lanbelor.translog.lucene;

import com.lanbelor.sfsbuffer.SDataFileAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * One segment of a {@link VelleRio} store: the folder &lt;index&gt;/&lt;segment name&gt; with the
 * buffer store (buffer/), the lucene metadata index (metadata.stl/) and the file
 * {@link #FILE_segmentInfo} holding its state and time slot. A segment written to holds the lock
 * of its file segment.lock.
 */
public class VelleRioSegment {

	public static final String FILE_segmentInfo = "segment.stl";

	private static Logger l = Logger.getLogger(VelleRioSegment.class.getName());

	/** the store, null for a segment opened from its folder alone */
	private VelleRio lucene = null;
	private File segmentDir = null;
	private String name = null;
	private VelleRioSegmentCalculator calculator = null;
	private STLSegmentState state = null;
	private boolean readOnly = true;
	private STLFileLock flLock = null;
	private SDataFileAccess bufferWriter = null;
	private IndexWriter metadataWriter = null;
	private Directory metadataDir = null;
	private VelleRioCommitStrategy commitStrategy = null;
	private int writeUsers = 0;
	private long lastTouch = 0;

	/**
	 * a new write segment of the store for the time slot of the given time
	 */
	VelleRioSegment(VelleRio lucene, long time) throws Exception {
		this.lucene = lucene;
		this.calculator = VelleRioSegmentCalculator.forTime(time, lucene.cfg().getSegmentMillis());
		this.name = calculator.segmentName();
		this.segmentDir = new File(lucene.dir(), name);
		this.flLock = new STLFileLock(new File(segmentDir, "segment.lock"));
		this.state = STLSegmentState.write;
		setReadOnly(false);
	}

	/**
	 * an existing segment of the store; unless readOnly it becomes the write segment
	 */
	VelleRioSegment(VelleRio lucene, String name, boolean readOnly) throws Exception {
		this(new File(lucene.dir(), name));
		this.lucene = lucene;
		setReadOnly(readOnly);
	}

	/**
	 * a segment read from its folder alone
	 */
	VelleRioSegment(File segmentDir) throws Exception {
		this.segmentDir = segmentDir;
		this.name = segmentDir.getName();
		this.flLock = new STLFileLock(new File(segmentDir, "segment.lock"));
		VelleRioSegmentInfo info = readInfo(segmentDir);
		this.state = info.state();
		this.calculator = new VelleRioSegmentCalculator(info.segmentStartTime(), info.segmentEndTime());
	}

	/**
	 * the info of a segment folder
	 */
	static VelleRioSegmentInfo readInfo(File segmentDir) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(segmentDir, FILE_segmentInfo))) {
			p.load(in);
		}
		return new VelleRioSegmentInfo(segmentDir.getName(), STLSegmentState.valueOf(p.getProperty("state")), Long.parseLong(p.getProperty("start")),
				Long.parseLong(p.getProperty("end")));
	}

	private void writeInfo() throws Exception {
		segmentDir.mkdirs();
		Properties p = new Properties();
		p.setProperty("state", state.name());
		p.setProperty("start", calculator.segmentCrationMillis() + "");
		p.setProperty("end", calculator.segmentEndMillis() + "");
		// written aside and moved in, so that a reader never sees a half written file
		File tmp = new File(segmentDir, FILE_segmentInfo + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			p.store(out, "VelleRio segment " + name);
		}
		Files.move(tmp.toPath(), new File(segmentDir, FILE_segmentInfo).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	public String name() {
		return name;
	}

	public File segmentDir() {
		return segmentDir;
	}

	public VelleRioSegmentCalculator segmentCalculator() {
		return calculator;
	}

	public VelleRioSegmentInfo segmentInfo() {
		return new VelleRioSegmentInfo(name, state, calculator.segmentCrationMillis(), calculator.segmentEndMillis());
	}

	public STLSegmentState state() {
		return state;
	}

	public VelleRio lucene() {
		return lucene;
	}

	public VelleRioCfg cfg() {
		return lucene.cfg();
	}

	/**
	 * A segment opened for write takes the lock of its folder and is in state write.
	 */
	public synchronized void setReadOnly(boolean readOnly) throws Exception {
		if (!readOnly && (this.readOnly || state != STLSegmentState.write)) {
			flLock.tryLockFile();
			if (flLock.getFLock() == null)
				throw new Exception("segment '" + segmentDir.getAbsolutePath() + "' is locked by another process");
			changeSegmentState(STLSegmentState.write);
		}
		this.readOnly = readOnly;
	}

	public void changeSegmentState(STLSegmentState state) throws Exception {
		changeSegmentState(state, true);
	}

	/**
	 * @param persist write the new state to the segment folder
	 */
	public synchronized void changeSegmentState(STLSegmentState state, boolean persist) throws Exception {
		l.debug("segment '" + name + "' state " + this.state + " -> " + state);
		this.state = state;
		if (persist)
			writeInfo();
	}

	public void renewSegmentState(STLSegmentState state, boolean persist) throws Exception {
		changeSegmentState(state, persist);
	}

	public synchronized void increaseSegmentWriteUsers() {
		writeUsers++;
		if (commitStrategy == null || commitStrategy.isShutdown())
			commitStrategy = new VelleRioCommitStrategy(this);
	}

	public synchronized int countSegmentWriteUsers() {
		return writeUsers;
	}

	/**
	 * a writer is done with the segment; once none is left and its time slot has passed, the
	 * commit strategy closes it
	 */
	public synchronized void releaseWriteSegment() {
		writeUsers--;
	}

	public void setLastTouch(long lastTouch) {
		this.lastTouch = lastTouch;
	}

	public void checkCloseWriteSegment() throws Exception {
		if (lucene != null)
			lucene.checkCloseWriteSegment(this);
	}

	public void commit() throws Exception {
		commitStrategy.commit();
	}

	public Throwable hasError() {
		return commitStrategy != null ? commitStrategy.hassError() : null;
	}

	/**
	 * @param commit write what is pending before the commit thread stops
	 */
	public synchronized void stopCommitThread(boolean commit) throws Exception {
		if (commit && bufferWriter != null)
			bufferWriter.forceWrite();
		if (commit && metadataWriter != null)
			metadataWriter.commit();
		if (commitStrategy != null)
			commitStrategy.stopCommitThread();
	}

	public synchronized SDataFileAccess bufferWriter() {
		if (bufferWriter == null)
			bufferWriter = SDataFileAccess.accessWrite(name, new File(segmentDir, "buffer"));
		return bufferWriter;
	}

	/**
	 * The writer commits once when it is opened, so readers find an index.
	 */
	public synchronized IndexWriter metadataWriter() throws Exception {
		if (metadataWriter == null) {
			IndexWriterConfig c = new IndexWriterConfig(Version.LUCENE_48, new StandardAnalyzer(Version.LUCENE_48));
			c.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			metadataWriter = new IndexWriter(metadataDir(), c);
			metadataWriter.commit();
		}
		return metadataWriter;
	}

	public synchronized Directory metadataDir() throws Exception {
		if (metadataDir == null)
			metadataDir = FSDirectory.open(new File(segmentDir, "metadata.stl"));
		return metadataDir;
	}

	/**
	 * Creates the folders of the segment and an empty index where none is.
	 */
	public synchronized Directory ensureDirsCreated() throws Exception {
		new File(segmentDir, "buffer").mkdirs();
		new File(segmentDir, "metadata.stl").mkdirs();
		if (metadataWriter == null && !DirectoryReader.indexExists(metadataDir())) {
			metadataWriter();
			metadataWriter.close();
			metadataWriter = null;
		}
		return metadataDir();
	}

	/**
	 * closes the writers and releases the lock of the segment
	 */
	public synchronized void closeAll() throws Exception {
		if (bufferWriter != null)
			bufferWriter.close();
		bufferWriter = null;
		if (metadataWriter != null)
			metadataWriter.close();
		metadataWriter = null;
		releaseFileLock();
	}

	public void releaseFileLock() throws IOException {
		flLock.releaseFileLock();
	}

	/**
	 * the folders that zipSegement packs
	 */
	public File[] filesFordelteAfterZip() {
		return new File[] { new File(segmentDir, "buffer"), new File(segmentDir, "metadata.stl") };
	}

	/**
	 * Packs the folders of {@link #filesFordelteAfterZip()} into &lt;segment name&gt;.zip in the
	 * segment folder.
	 * 
	 * @param overwrite replace an existing zip
	 */
	public File zipSegement(boolean overwrite) throws Exception {
		File zip = new File(segmentDir, name + ".zip");
		if (zip.exists() && !overwrite)
			throw new Exception("zip file exists :" + zip.getAbsolutePath());
		Path base = segmentDir.toPath();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File dir : filesFordelteAfterZip()) {
				if (!dir.exists())
					continue;
				List<Path> files;
				try (Stream<Path> s = Files.walk(dir.toPath())) {
					files = s.filter(Files::isRegularFile).collect(Collectors.toList());
				}
				for (Path f : files) {
					out.putNextEntry(new ZipEntry(base.relativize(f).toString()));
					Files.copy(f, out);
					out.closeEntry();
				}
			}
		}
		return zip;
	}

	public String toString() {
		return "VelleRioSegment[" + segmentDir + ", " + state + "]";
	}
}
