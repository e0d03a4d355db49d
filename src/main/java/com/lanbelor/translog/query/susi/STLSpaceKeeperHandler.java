/*
 * Trims and compresses log index directories on each daemon run. A configured path is handled as
 * an index when it directly contains lastWriteSegement.stl; otherwise its subdirectories are
 * searched for such indexes, and each one found is handled the same way. For each index the
 * handler takes a file lock and reads the segment list once. It then deletes segment folders at
 * positions maxCountSegmentsPerIndex and beyond, and zips segments that are not yet zipped at
 * positions unzippedSegmentsCount and beyond. The settings are read once in classLoaded and shared
 * by every later execute call.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSTLDaemons;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.sfsbuffer.SBaseUtil;
import com.lanbelor.susi.core.service.daemon.DaemonTransactionInstance;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.lucene.STLFileAccess;
import com.lanbelor.translog.lucene.STLFileLock;
import com.lanbelor.translog.lucene.VelleRioSegment;
import com.lanbelor.translog.lucene.VelleRioSegmentInfo;
import com.lanbelor.translog.lucene.STLSegmentState;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * this handler checks for all given indexes how many segments exist for this index
 * and deletes the old segment folders if we have more segment folders than we allow for this index;
 * segments beyond unzippedSegmentsCount get zipped
 * 
 * syntax :
 * <inxHandler classLoadName="com.lanbelor.translog.query.susi.STLSpaceKeeperHandler" 
 * indexes="/data/Index_001/,/data/IndexStore/Index_002/" 
 * maxCountSegmentsPerIndex="2"
 * unzippedSegmentsCount="1" />
 *  
 * param indexes the indexes the handler should handle
 */
public class STLSpaceKeeperHandler extends SusiHandlerExecutionCallBack<DaemonTransactionInstance>{

	/**
	 * Paths taken from the indexes attribute; each may be an index directory or a parent directory
	 * holding index directories further down.
	 */
	private String indexes[] = null;
	
	/**
	 * Number of leading segments kept when deleting; the default of -1, or any value of 0 or less,
	 * skips the delete step.
	 */
	private int maxCountSegmentsPerIndex = -1;
	
	/**
	 * Number of leading segments left unzipped; the default of -1, or any value of 0 or less,
	 * skips the zip step.
	 */
	private int unzippedSegmentsCount = -1;
	
	 @Override
	 public void classLoaded() throws CodeSystemException{
		 super.classLoaded();
		 // Settings are read here once, before execute is called, and are not read again
		 // afterwards.
		 this.indexes = handler().getAttrValStrgANotNull("indexes");
		 this.maxCountSegmentsPerIndex = handler().getAttrValInt("maxCountSegmentsPerIndex",-1);
		 this.unzippedSegmentsCount = handler().getAttrValInt("unzippedSegmentsCount", -1);
	 }
	 
	@Override
	public HandlerTerminationCondition execute(DaemonTransactionInstance trans) throws SException {
		trans.stl().info("Start to handle indexes, count :"+this.indexes.length);
		for (String index : this.indexes) {
			handleIndex(index,trans);
		}
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * Resolves the path with SBaseUtil.parsePath. A missing directory is only logged, while a
	 * marker file decides between handling the directory directly and searching below it.
	 */
	private void handleIndex(String indexDir,DaemonTransactionInstance trans) throws SException{
		File dir = null;
		try {
			dir = new File(SBaseUtil.parsePath(indexDir));
		} catch (Exception e1) {
			throw new SException(SExceptionInfoSTLDaemons.UnableToListSegmentsOfIndex, "STLSpaceKeeperHandler", e1);
		}
		if(!dir.exists()){
			trans.stl().notice("indexDir does not exist :"+dir.getAbsolutePath());
			return;
		}
		File f = new File(dir,"lastWriteSegement.stl");
		if(f.exists()){
			trans.stl().info("Found indexDir :"+f.getParentFile().getAbsolutePath());
			// One lock file per index dir keeps two daemons from handling the same index at once.
			// The finally block removes it when this handler holds it.
			STLFileLock lock = new STLFileLock(new File(dir,"STLSpaceKeeperHandler.lock"));
			try{
				try {
					lock.tryLockFile();
				} catch (IOException e) {
				 throw new SException(SExceptionInfoSTLDaemons.ErrorWhileLockingIndexDir, "STLSpaceKeeperHandler", e);
				}
				// A null lock after tryLockFile means another holder has the lock; returning here
				// still runs the finally block, which then leaves that holder's lock file in
				// place.
				if(lock.getFLock() == null){
					trans.stl().notice("indexDir is locked by another daemon - lock file:"+lock.getFile().getAbsolutePath());
					trans.stl().notice("unable to handle this index because of lock overlap");
					return;
				}
				trans.stl().startPart(this.getClass(), dir.getName());
				ArrayList<VelleRioSegmentInfo> segments = null;
				try{
					// The list is read only once, so the delete and zip steps and the log after
					// deletion all use this list from before deletion. Its order decides which
					// segments count as the leading ones that are kept.
					segments = STLFileAccess.instance().index(dir).segmentsInfo();
					if (trans.stl().shouldLogInfo()) {
						trans.stl().info("segmentsInfos found:");
						this.printSegments(segments,trans.stl());
						trans.stl().info("segments on filesystem:");
						this.printSegmentFolders(dir, trans.stl());
					}
				}
				catch (Exception e) {
					trans.stl().stopActPart();
					throw new SException(SExceptionInfoSTLDaemons.UnableToListSegmentsOfIndex, "STLSpaceKeeperHandler", e);
				}
	
				
				if(maxCountSegmentsPerIndex > 0){
					trans.stl().startPart(this.getClass(), dir.getName()+".DeleteSegments");
					trans.stl().info("Found '"+segments.size()+"' segments for index :"+dir.getAbsolutePath()+", maxCountSegmentsPerIndex is :"+maxCountSegmentsPerIndex);
					int deleted = 0;
					// Example: 5 segments with a maximum of 2 gives 3 to delete (positions 2, 3
					// and 4); 1 segment with a maximum of 2 gives -1, clamped to 0, and the loop
					// below does not run.
					int expectedToDelete = segments.size() - maxCountSegmentsPerIndex;
					if(expectedToDelete < 0){
						expectedToDelete = 0;
					}
					for (int i = maxCountSegmentsPerIndex; i < segments.size(); i++) {
						File segmentFile = new File(dir,segments.get(i).name());
						trans.stl().info("Start to delete segment :"+segmentFile.getAbsolutePath());
						boolean rm = FileSystemUtil.deleteDir(segmentFile);
						if(!rm){
							trans.stl().warn("unable to delete segment :"+segmentFile.getAbsolutePath());
						}
						else{
							deleted++;
						}
					}
					trans.stl().info("Deleted "+deleted+" / "+expectedToDelete);
					// The two counts differ only when deleteDir returned false for some folder.
					if(deleted != expectedToDelete){
						trans.stl().warn("some segments were not deleted");
					}
					trans.stl().info("Deleted '"+deleted+"' segments from index :"+dir.getAbsolutePath());
					if (trans.stl().shouldLogInfo()) {
						trans.stl().info("segmentInfos after deletion:");
						this.printSegments(segments,trans.stl());
						trans.stl().info("segments on filesystem after deletion:");
						this.printSegmentFolders(dir, trans.stl());
					}
					trans.stl().stopActPart();
				}
				
				if(this.unzippedSegmentsCount > 0){
					// zip the segments beyond unzippedSegmentsCount
					trans.stl().startPart(this.getClass(), dir.getName()+".ZipSegments");
					try {
						trans.stl().info("Found '"+segments.size()+"' segments for index :"+dir.getAbsolutePath()+", unzippedSegmentsCount is :"+this.unzippedSegmentsCount);
						STLFileAccess index = STLFileAccess.instance().index(dir);
						// Example: with unzippedSegmentsCount 1 and maxCountSegmentsPerIndex 2,
						// only position 1 is zipped, because positions 2 and up were just deleted
						// and are skipped by the exists check below.
						for (int i = this.unzippedSegmentsCount; i < segments.size(); i++) {
							trans.stl().info("start to zip segment :"+segments.get(i).name());
							File segmentFile = new File(dir,segments.get(i).name());
							if(!segmentFile.exists()){
								trans.stl().notice("segment :"+segmentFile.getAbsolutePath()+", does not exist");
								continue;
							}
							VelleRioSegment seg = index.segment(segments.get(i).name());
							if(segments.get(i).state() != STLSegmentState.zipped){
								trans.stl().info("seg :"+segments.get(i).name()+", check if we have files to zip");
								// The segment is zipped only if at least one of the directories to
								// delete after zipping exists and has entries; empty or missing
								// directories alone leave it unzipped.
								File[] dirs = seg.filesFordelteAfterZip();
								boolean something2Zip = false;
								
								for (File d : dirs) {
									if(d.exists()){
										String[] list = d.list();
										if(list != null && list.length > 0){
											something2Zip = true;
											break;
										}
									}
								}
								
								if(something2Zip){							
									// The state is set to zipped before the source directories are
									// deleted, so the state is zipped even when a deletion below
									// fails.
									File fz = seg.zipSegement(true);
									trans.stl().info("zipFile is :"+fz.getName()+", zipSize :"+SBaseUtil.toSizeUnitString(fz.length()));
									//set segment state to zipped
									trans.stl().debug("set state to zipped for segment :"+segments.get(i).name());
									seg.renewSegmentState(STLSegmentState.zipped, true);
									for (File fd : dirs) {
										trans.stl().debug("delete zipped dir :"+fd.getAbsolutePath());
										if(! FileSystemUtil.deleteDir(fd)){
											trans.stl().warn("Unable to delte dir after zip :"+fd.getAbsolutePath());
										}
									}
								}
								else {
									trans.stl().notice("nothing to zip for segment :"+segments.get(i).name());
								}
							}
							else {
								trans.stl().info("seg :"+segments.get(i).name()+", is already zipped - continue");
							}
						}
					} catch (Exception e) {
						// Zip errors are logged instead of thrown, so the lock is released
						// normally and execute goes on with the remaining paths.
						trans.stl().stopActPart();
						trans.stl().error(new SException(SExceptionInfoSTLDaemons.UnableToZipIndexSegments, "STLSpaceKeeperHandler", e));
					}
					trans.stl().stopActPart();
				}
				trans.stl().stopActPart();
			}
			finally{
				try {
					// An IOException here is thrown from the finally block and replaces any
					// exception already leaving the try block.
					lock.releaseFileLock();
				} catch (IOException e) {
					throw new SException(SExceptionInfoSTLDaemons.ErrorWhileReleasingLockFromIndexDir, "STLSpaceKeeperHandler", e);
				}
				if(lock.getFLock() != null){
					lock.getFile().delete();
				}
			}
		
		}
		else{
			trans.stl().debug("Did not find 'lastWriteSegement.stl' continue searching for indexDir in child dirs of :"+dir.getAbsolutePath());
			try {
				// Any error while searching or handling the found indexes is wrapped as
				// ErrorWhileTriggeringIndexesFromSubDirs.
				triggerIndexesFromChildDirs(dir,trans);
			} catch (Exception e) {
				throw new SException(SExceptionInfoSTLDaemons.ErrorWhileTriggeringIndexesFromSubDirs, "STLSpaceKeeperHandler", e);
			}
		}
	}
	
	/**
	 * Collects all marker files first, then calls handleIndex on each marker's parent directory;
	 * those directories contain the marker, so handleIndex does not search further below them.
	 */
	private void triggerIndexesFromChildDirs(File dir,DaemonTransactionInstance trans) throws Exception{
		trans.stl().startPart(this.getClass(), "listIndexFromChildDirs");
		ArrayList<File> indexLastWriteSegments = new ArrayList<File>();
		searchLastWriteSegement(dir, indexLastWriteSegments,trans.stl());
		trans.stl().stopActPart();
		trans.stl().info("Found '"+indexLastWriteSegments.size()+"' indexes in sub directories");
		for (File f : indexLastWriteSegments) {
			handleIndex(f.getParent(),trans);
		}
	}
	
	/**
	 * Depth-first search. Descent stops at a directory that contains the marker, so index
	 * directories nested below another index are not found. A null result from listFiles is
	 * treated as no marker and no child directories.
	 */
	private void searchLastWriteSegement(File dir,ArrayList<File> files, STL stl){
		stl.debug("searchLastWriteSegement - in :"+dir.getAbsolutePath());
		File[] lastWriteSegement = dir.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				if(pathname.getName().equals("lastWriteSegement.stl")){
					return true;
				}
				return false;
			}
		});
		if(lastWriteSegement != null && lastWriteSegement.length > 0){
			stl.debug("searchLastWriteSegement - found '"+lastWriteSegement.length+"' writeSegments in dir :"+dir.getAbsolutePath());
			for (File f : lastWriteSegement) {
				files.add(f);
			}
		}
		else if(lastWriteSegement == null || lastWriteSegement.length == 0){
			stl.debug("searchLastWriteSegement - did not find any write segments in dir :"+dir.getAbsolutePath()+", continue searching in child dirs");
			File[] subDirs = dir.listFiles();
			if(subDirs != null && subDirs.length != 0){
				for (int i = 0; i < subDirs.length; i++) {
					if(subDirs[i].isDirectory()){
						searchLastWriteSegement(subDirs[i], files,stl);
					}
				}
			}
			else
			{
				stl.debug("searchLastWriteSegement - NO child dirs found of "+dir.getAbsolutePath());
				return;
			}
		}
	}
	
	/**
	 * Logs the segment count and names, with separate messages for a null list and an empty list.
	 */
	private void printSegments(List<VelleRioSegmentInfo> segments,STL stl){
		if(segments != null){
			stl.info("segments in folder: " + segments.size());
        		if(!segments.isEmpty()){
        			for(VelleRioSegmentInfo currentSegment : segments){
        				stl.info(currentSegment.name());
        			}
        		}
        		else{
        			stl.info("no segments available");
        		}
        	}
        	else{
        		stl.info("segments NULL");
        	}
	}
	
	/**
	 * Logs the directories that FileSystemUtil.listDirs returns for the index directory, so they
	 * can be compared with the segment list.
	 */
	private void printSegmentFolders(File dir,STL stl){
		List<File> segDirs = FileSystemUtil.listDirs(dir);
        	if(segDirs != null){
        		stl.info("segmentDirs in folder: " + segDirs.size());
        		if(!segDirs.isEmpty()){
        			for(File currentSubDir : segDirs){
        				stl.info(currentSubDir.getAbsolutePath());
        			}
        		}
        		else{
        			stl.info("no segmentDirs available");
        		}
        	}
        	else{
        		stl.info("segmentDirs NULL");
        	}
	}
	
	
}
