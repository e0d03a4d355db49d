package com.lanbelor.translog.lucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Representation of a partitioned Lucene index with one SFS per lucene
 * partition.<br/>
 * <p>
 * This class represents a partitioned lucene index for one SFS and can be used
 * with the static {@link #instance(VelleRioCfg)} method.
 * For each lucene partition, a {@link VelleRioSegment} is created to manage
 * the access to that lucene index partition.<br/>
 * <p>
 * Use {@link #segmentForWrite(long)} to get open the segment for write/.<br/>
 * Use {@link #segmentForRead(VelleRioSegmentInfo)} to get access to a specific
 * segment  partition to create a {@link VelleRioRequest}.
 * 
 */
public final class VelleRio {

	/**
	 * Name of file to store last write segment for resync on re-init of LuceneSDB.
	 */
	public static final String FILE_lastWriteSegement="lastWriteSegement.stl";
	
	private static Logger l = Logger.getLogger(VelleRio.class.getName());
	
	/**
	 * Keyed by the configured directory string, so two configs naming the same directory share one
	 * instance; two spellings of one path give two instances.
	 */
	private static final ConcurrentHashMap<String, VelleRio> instances =
			new ConcurrentHashMap<String, VelleRio>();
	
	/**
	 * Store opened segements for write for a key
	 * {@link VelleRioSegmentCalculator#segmentName()}.
	 */
	private final HashMap<String,VelleRioSegment> openWriteSegments = 
			new HashMap<String, VelleRioSegment>();
	
	/**
	 * Store opened segements for read for a key {@link VelleRioSegmentCalculator#segmentName()}.
	 */
	private final HashMap<String,VelleRioSegment> closedSegments = 
			new HashMap<String, VelleRioSegment>();
	
	/**
	 * Store reference of the last segment that was opened FOR WRITE.<br/>
	 * This is the segment that will most likely be needed. But if a message with an older timestamp
	 * comes in a segment from {@link #closedSegments} or {@link #openWriteSegments} will be used.
	 */
	private VelleRioSegment lastWriteSegment = null;
	
	/** LuceneSDB configuration */
	private VelleRioCfg cfg = null;
	
	
	private String name = null;
	
	private File dir = null;
	
	private STLFileLock flLock = null;
	
	private boolean readOnly = false;
	
	/**
	 * Register a Thread on the Runtime, that will be called when the application is stopped.
	 * It commits the last write segment of each instance and releases the file lock
	 * on the last write segment file.
	 */
	static {
		// Flushes the buffer and commits metadata of each instance's last write segment, then
		// releases the directory lock so a later start can lock it again. Other open write
		// segments are not flushed here.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Any exception stops the loop, so instances after a failing one are neither
				// committed nor unlocked.
				try {
					synchronized (instances) {
						for (Iterator<Map.Entry<String, VelleRio>> it = instances.entrySet().iterator(); it.hasNext();) {
							Map.Entry<String, VelleRio> e = it.next();
							if(e.getValue().lastWriteSegment != null){
								l.info("VelleRio commit on Shutdown for writeSegment"+
										" '"+e.getValue().dir.getAbsolutePath()+"'"+
										" - buffer.forceWrite, metadataWriter.commit");
								e.getValue().lastWriteSegment.bufferWriter().forceWrite();
								e.getValue().lastWriteSegment.metadataWriter().commit();
							}
							if(e.getValue().flLock != null){
								l.info("VelleRio on Shutdown: releasing lock on"+
										" '"+e.getValue().flLock.getFile().getAbsolutePath());
								e.getValue().flLock.releaseFileLock();
							}
						}
					}
				} catch (Exception e) {
					l.error(e);
				}
			}
		});
	}

	public static VelleRio instance(VelleRioCfg cfg) throws Exception{
		// The first lookup runs without the lock; the map is only written inside the synchronized
		// block, and the second lookup there makes sure only one instance is created per
		// directory.
		VelleRio inst = instances.get(cfg.getDir());
		if(inst == null){
			synchronized (instances) {
				inst = instances.get(cfg.getDir());
				if(inst == null){
					inst = new VelleRio(cfg, false);
					instances.put(cfg.getDir(), inst);
				}
			}
		}
		return inst;
	}
	
	/**
	 * Only returns an instance already created through the config overload; null if none exists
	 * for this exact directory string.
	 */
	public static VelleRio instance(String dir) throws Exception{
		return instances.get(dir);
	}
	
	
	private VelleRio(VelleRioCfg cfg, boolean readOnly) throws Exception {
		this.cfg = cfg;
		this.readOnly = readOnly;
		this.dir = new File(cfg.getDir());
		// For example, directory /data/sfs1/idx gives the name "sfs1/idx"; with no parent the name
		// starts with "/".
		name = (dir.getParentFile() != null ? dir.getParentFile().getName() : "")+
				"/"+dir.getName();
		dir.mkdirs();
		initSegments(readOnly, false);
		
		l.info("created with name '"+name+"',  directory :"+dir.getAbsolutePath()+
				", readOnly :"+readOnly+
				", lastWriteSegement :"+
				(lastWriteSegment != null?lastWriteSegment.segmentCalculator().segmentName():null));
	}
	
	/**
	 * With reInit the existing file lock and the known segments are kept and segments found on disk
	 * are added; without it the lock file is opened first, locked unless readOnly.
	 */
	private void initSegments(boolean readOnly, boolean reInit) throws Exception{
		File lastWriteSegFile = new File(dir, FILE_lastWriteSegement);
		if(!reInit){
			flLock = new STLFileLock(lastWriteSegFile);
			if(!readOnly){
				try {
					flLock.tryLockFile();
				} catch (Exception e) {
					throw new Exception("Unable to lock STL segment file :"+
							lastWriteSegFile.getAbsolutePath(), e);
				}
			}else{
				flLock.openWithoutLockReadOnly();
			}
		}
		try {
			// The lock file holds the name of the last write segment; empty or blank content means
			// there is none. On reInit this instance knows it already, so the file is not read.
			String ss = reInit ? "" : new String(flLock.readFile());
			if(ss.trim().length() > 0){
				l.debug("reopen lastWriteSegment '"+ss+"'");
				VelleRioSegment seg = new VelleRioSegment(this, ss, readOnly);
				lastWriteSegment = seg;
				// A stored segment whose time range no longer covers the current time is not
				// reopened for write; it is picked up as a closed segment by the directory scan
				// below.
				if(!lastWriteSegment.segmentCalculator().doesSegmentMatch(System.currentTimeMillis())){
					l.debug("lastWriteSegment does not match actual time - close lastWriteSegment '"+ss+"'");
					lastWriteSegment.releaseFileLock();
					lastWriteSegment = null;
				}else{
					openWriteSegments.put(seg.name(), seg);
				}
			}
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				File f = files[i];
				// Every subdirectory except the current write segment and the segments known
				// already is treated as a closed segment.
				if(f.isDirectory() && 
						(lastWriteSegment == null || !lastWriteSegment.segmentCalculator().segmentName()
								.equals(f.getName())) &&
						!openWriteSegments.containsKey(f.getName()) && !closedSegments.containsKey(f.getName())){
					l.debug("use closed segment '"+f.getName()+"'");
					VelleRioSegment seg = new VelleRioSegment(this, f.getName(), true);
					closedSegments.put(f.getName(), seg);
					// if Request was stopped/killed/Exception during write - SegmentState is write
					if(seg.state() == STLSegmentState.write){
						seg.changeSegmentState(STLSegmentState.readOnly, true);
					}
				}
			}
		} catch (Exception e) {
			l.error("There was a problem creating VelleRio for '"+dir.getAbsolutePath()+"'");
			// Locks taken so far are released before rethrowing so a failed start leaves no
			// segment locked.
			releaseRegisteredSegments();
			// Only the lock taken in this call is released; on reInit the lock belongs to the
			// running instance.
			if(!reInit && !readOnly && flLock!=null){
				l.warn("Releasing file lock on '"+flLock.getFile().getAbsolutePath()+"'");
				flLock.releaseFileLock();
			}
			throw e;
		}
	}
	
	private void releaseRegisteredSegments() throws IOException {
		l.warn("Attempting to release all registered segments");
		// Releasing the segments in the closedSegments list
		l.warn("Registered closed segments: " + this.closedSegments.size());
		VelleRioSegment currentSegment;
		for(Iterator<VelleRioSegment> iter = this.closedSegments.values().iterator(); iter.hasNext();){
			currentSegment = iter.next();
			// Let's try unlock the current segment
			l.warn("Releasing segment: " + currentSegment.segmentDir().getAbsolutePath());
			l.warn("Closed segments are normally not locked, so expect a warning when releasing it");
			currentSegment.releaseFileLock();
		}
		// Releasing the segments in the openWriteSegments list
		l.warn("Registered open segments: " + this.openWriteSegments.size());
		for(Iterator<VelleRioSegment> iter = this.openWriteSegments.values().iterator(); iter.hasNext();){
			currentSegment = iter.next();
			// Let's try unlock the current segment
			l.warn("Releasing segment: " + currentSegment.segmentDir().getAbsolutePath());
			currentSegment.releaseFileLock();
		}
		l.warn("Finished releasing all registered segments");
	}
	

	/**
	 * Lookup order is: last write segment, other open write segments, closed segments, then a new
	 * segment. All of it runs under the openWriteSegments lock so one time range never gets two
	 * segments. Each returned segment has its write user count raised, which blocks its close
	 * until released.
	 */
	public VelleRioSegment segmentForWrite(long time) throws Exception{
		synchronized (openWriteSegments) {
			if(lastWriteSegment != null && 
					lastWriteSegment.segmentCalculator().doesSegmentMatch(time)){
				// this is the one that should actually be updated - because it is actual time
				if(l.isDebugEnabled()) 
					l.debug("return lastWriteSegment '"+lastWriteSegment.name()+"'"+
							" for time '"+time+"'"+
							" - open segments count :"+openWriteSegments.size());
				lastWriteSegment.increaseSegmentWriteUsers();
				lastWriteSegment.setLastTouch(time);
				return lastWriteSegment;
			}
			// first check open write segments that match the time but are different to lastWriteSegment
			for(Iterator<VelleRioSegment> it = openWriteSegments.values().iterator(); it.hasNext();){
				VelleRioSegment seg = it.next();
				if(seg.segmentCalculator().doesSegmentMatch(time)){
					l.warn("found open segement '"+seg.name()+"'"+
							" for time '"+time+"/"+new Date(time)+"'"+
							" but is NOT lastWriteSegment"+
							" - open segments count :"+openWriteSegments.size());
					seg.increaseSegmentWriteUsers();
					seg.setLastTouch(time);
					return seg;
				}
			}
			// second check closed segments
			for(Iterator<VelleRioSegment> it = closedSegments.values().iterator(); it.hasNext();){
				VelleRioSegment seg = it.next();
				if(seg.segmentCalculator().doesSegmentMatch(time)){
					l.debug("found closed segement '"+seg.name()+"' c"+
							" '"+time+"/"+new Date(time)+"'"+
							" - return segment");
					// A closed segment that matches an older timestamp is reopened for write; it
					// stays in closedSegments.
					seg.setReadOnly(false); // remove readOnly on closed segment!
					seg.increaseSegmentWriteUsers();
					seg.setLastTouch(time);
					return seg;
				}
			}
			// creating new segment
			l.debug("NO open write segement found for time '"+time+"/"+new Date(time)+"'"+
						" - start to create new segment - open segments count :"+openWriteSegments.size());
			VelleRioSegment newSeg = new VelleRioSegment(this, time);
			newSeg.increaseSegmentWriteUsers();
			newSeg.setLastTouch(time);
			openWriteSegments.put(newSeg.name(), newSeg);
			// The lock file and lastWriteSegment only move forward: a new segment created for an
			// older timestamp does not replace a newer last write segment.
			if(lastWriteSegment == null || newSeg.segmentCalculator().segmentCrationMillis() > 
				lastWriteSegment.segmentCalculator().segmentCrationMillis()){
				flLock.writeFile(newSeg.name().getBytes());
				lastWriteSegment = newSeg;
			}
			return newSeg;
		}
	}
	
	public VelleRioSegment segmentForRead(VelleRioSegmentInfo info) throws Exception{
		return segmentForRead(info.name());
	}
	
	/**
	 * Reads the maps under the openWriteSegments lock. On a miss the segments on disk are read
	 * once before failing.
	 */
	public VelleRioSegment segmentForRead(String key) throws Exception{
		synchronized (openWriteSegments) {
			VelleRioSegment seg = openWriteSegments.get(key);
			if(seg != null)
				return seg;
			else{
				seg = closedSegments.get(key);
				if(seg == null){
					l.debug("segment :"+key+" - not found in memory - reInitSegments from FS");
					initSegments(readOnly, true);
					seg = openWriteSegments.get(key);
					if(seg != null)
						return seg;
					else
						seg = closedSegments.get(key);
				}
				if(seg != null)
					return seg;
			}
			throw new Exception("getSegmentForRead not found with key :"+key+
					"\n openWriteSegments:"+openWriteSegments.toString()+
					"\n closedSegments:"+closedSegments.toString());
		}
	}
	
	public ArrayList<VelleRioSegmentInfo> segmentsInfo() throws Exception{
		return STLUtil.segmentsInfo(dir);
	}
	
	/**
	 * Close the write segment only if it has no more write users and
	 * the actual time does not match the segment.<br/>
	 * A closed segment is moved to the closed segments and, if it was
	 * lastWriteSegment, lastWriteSegment is reset.
	 */
	void checkCloseWriteSegment(VelleRioSegment segment) throws Exception{
		long start = System.currentTimeMillis();
		if(segment.countSegmentWriteUsers() > 0){
			l.trace("do NOT closeWriteSegment '"+segment.name()+"'"+
					" countSegmentWriteUsers :"+segment.countSegmentWriteUsers());
			return;
		}else if(segment.segmentCalculator().doesSegmentMatch(System.currentTimeMillis())){
			l.trace("do NOT closeWriteSegment '"+segment.name()+"'"+
					" actual time does match segment - sould be lastWriteSegment"+
					", lastWriteSegment is :"+(lastWriteSegment == null ? 
												null : lastWriteSegment.name()));
			return;
		}
		// The segment is checked again, moved from open to closed and closed under the same lock
		// segmentForWrite uses, so a concurrent writer cannot pick it up halfway.
		synchronized (openWriteSegments) {
			if(segment.countSegmentWriteUsers() > 0){
				return;
			}
			openWriteSegments.remove(segment.name());
			segment.changeSegmentState(STLSegmentState.readOnly);
			closedSegments.put(segment.name(), segment);
			
			if(lastWriteSegment != null && lastWriteSegment.equals(segment))
				lastWriteSegment = null;
			// The commit thread is stopped before closeAll so no scheduled commit runs on closed
			// resources.
			segment.stopCommitThread(true);
			l.debug("DO closeWriteSegment '"+segment.name()+"'"+
					" - new openWriteSegments.size :"+openWriteSegments.size()+
					", new closedSegments.size :"+closedSegments.size()+
					", done in :"+(System.currentTimeMillis()-start));
			segment.closeAll();
		}
	}

	public String getName() {
		return name;
	}
	
	public VelleRioCfg cfg(){
		return cfg;
	}

	File dir() {
		return dir;
	}
}
