/*
 * Commits a segment's buffered writes and metadata index, either inline on each commit() call or,
 * when the config enables the commit thread, on one scheduled executor thread. In thread mode,
 * commit() only raises a counter; each scheduled run takes and clears that counter under the
 * instance lock and commits if it was nonzero. After enough idle runs the task is rescheduled at
 * noCommitMillis, and the next commit() switches it back to commitMillis. A failure from a run is
 * kept and rethrown by the next commit(), and every run ends by asking the segment whether it can
 * close.
 */
package com.lanbelor.translog.lucene;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.lucene.index.CorruptIndexException;

public class VelleRioCommitStrategy {

	private Logger l = Logger.getLogger(VelleRioCommitStrategy.class.getName());
	
	/** used commit millis*/
	private long usedCommitTime = 0;
	
	/** commit problems within commit thread*/
	private Exception commitError = null;
	   
	/**
	 * Number of commit requests not yet taken by a run; only changed under the instance monitor.
	 */
	private int toCommitCnt = 0;
	
	private ScheduledExecutorService executor = null;
	
	/**
	 * Replaced each time the interval changes, so it always refers to the currently active
	 * schedule.
	 */
	private ScheduledFuture<?> actualScheduledFuture = null;
	
	/** count the times nothing was committed - history */
	private int noCommitDoneCnt = 0;

	/**the segment that uses this commitStrat*/
	private VelleRioSegment segment = null;
	
	
	/**
	 * The executor starts even when the commit thread is disabled; those runs then never find a
	 * count, so they only switch the interval and check for segment close.
	 */
	public VelleRioCommitStrategy(VelleRioSegment segment) {
		this.segment = segment;
		usedCommitTime = segment.cfg().getCommitMillis();
		startCommitThread();
		l.info("init for '"+segment.name()+"'"+
				" - UseCommitThread :"+segment.cfg().isUseCommitThread()+
				", commitMillis ;" +segment.cfg().getCommitMillis()+
				", noCommitMillis :"+segment.cfg().getNoCommitMillis());
	}
	
	public Throwable hassError(){
		return commitError;
	}
	
	public void commit() throws Exception{
		if(segment.cfg().isUseCommitThread()){
			l.debug("using commit thread for commit"+
					" - set commit needed to true and toggle commitMillis");
			// A stored error is rethrown before the count is raised, so this request is not
			// queued; the error stays until a later run completes its commit part without an
			// exception.
			if(commitError != null){
				throw this.commitError;
			}
			setCommitNeeded();
			toggleCommitMillis();
		}else{
			l.debug("using per message commit - SFSBuffer force write & lucene metadataIndex commit");
			segment.bufferWriter().forceWrite();
			segment.metadataWriter().commit();
		}
	}
	
	/**
	 * Periodic runs stop once the executor shuts down; this call does not wait for a run already
	 * in progress.
	 */
	public void stopCommitThread() throws IOException, InterruptedException{
		l.debug("stopCommitThread - shutdown executor start");
		executor.shutdown();
		l.debug("stopCommitThread - shutdown executor done");
	}
	
	public boolean isShutdown(){
		return executor.isShutdown();
	}
	
	public synchronized void setCommitNeeded(){
		toCommitCnt++;
	}
	
	private synchronized void toggleCommitMillis(){
		// The schedule is switched back only from the slow interval; the new schedule has delay 0,
		// so the pending count is committed at once.
		if(usedCommitTime == segment.cfg().getNoCommitMillis()){
			usedCommitTime = segment.cfg().getCommitMillis();
			l.debug("set to commitMillis :"+usedCommitTime+
					" for :"+segment.name()+
					", start to cancel actualScheduledFuture");
			boolean canceled = actualScheduledFuture.cancel(false);
			l.debug("actualScheduledFuture canceled :"+canceled+", :"+usedCommitTime);
			actualScheduledFuture = executor.scheduleWithFixedDelay(
					runnable,0,
					usedCommitTime,
					TimeUnit.MILLISECONDS);
		}
	}
	
	private synchronized void setNoCommitMillis() throws Exception{
		l.debug("set to noCommitMillis :"+segment.cfg().getNoCommitMillis()+
				" for :"+segment.name()+
				" - check for segment close");
		usedCommitTime = segment.cfg().getNoCommitMillis();
		boolean canceled = actualScheduledFuture.cancel(false);
		l.debug("set to noCommitMillis actualScheduledFuture canceled :"+canceled+
				", schdule new one with commitMillis :"+usedCommitTime);
		actualScheduledFuture = executor.scheduleWithFixedDelay(
				runnable,0,
				usedCommitTime,
				TimeUnit.MILLISECONDS);
	}
	
	public synchronized void setUsedCommitMillis(long commitMillis){
		usedCommitTime = commitMillis;
	}
	
	public synchronized void getUsedCommitMillis(long commitMillis){
		usedCommitTime = commitMillis;
	}
	
	
	/**
	 * The count is read and reset atomically: if three requests arrived since the last run, this
	 * returns 3 and leaves 0, and a request arriving afterwards waits for the next run.
	 */
	private synchronized int toggleCommit(){
		if(toCommitCnt > 0){
			int cnt = toCommitCnt;
			toCommitCnt = 0;
			return cnt;
		}
		return 0;
	}
	
	private void startCommitThread(){
		executor = Executors.newScheduledThreadPool(1);
		l.debug("startCommitExecutorService with usedCommitTime :"+usedCommitTime);
		actualScheduledFuture = executor.scheduleWithFixedDelay(
				runnable, 0,
				usedCommitTime,
				TimeUnit.MILLISECONDS);
	}
	
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			int commitCnt = toggleCommit();
			try {
				if(commitCnt != 0){
					if(segment.cfg().isUseCommitThread()){
						if(l.isDebugEnabled()) l.debug("<Commit-Runnable> commit '"+commitCnt+"'"+
								" open resources for :"+segment.name());
						long start = System.currentTimeMillis();
						segment.bufferWriter().forceWrite();
						segment.metadataWriter().commit();
						l.info("<Commit-Runnable> committed '"+commitCnt+"'"+
								" resources for '"+segment.name()+"'"+
								" in :"+(System.currentTimeMillis()-start)+"."+
								"ms, actualCommitWaitTime :"+usedCommitTime);
					}
				}else{
					// Idle runs are counted only at the fast interval and are not reset by a run
					// that commits; the sixth such run (count 6 > 5) switches to the slow
					// interval.
					if(usedCommitTime == segment.cfg().getCommitMillis())
						noCommitDoneCnt++;
					if(noCommitDoneCnt > 5){
						noCommitDoneCnt=0;
						setNoCommitMillis();
					}
					l.trace("<Commit-Runnable> nothing to commit - '"+commitCnt+"'"+
							" open resources for :"+segment.name()+
							", actualCommitWaitTime :"+usedCommitTime);
				}
				// a run that went through clears the error of an earlier one
				commitError = null;
			} catch (CorruptIndexException e) {
				// Added under the lock to any count added since toggleCommit.
				synchronized (VelleRioCommitStrategy.this) { toCommitCnt += commitCnt; } // restore the commit count so it is committed again
				l.error(e);
				commitError = e;
			} catch (Exception e){
				// Unlike a corrupt index, this path does not restore the taken count.
				l.error(e);
				commitError = e;
			}
			
			try {
				// Runs after every commit attempt, failed or not; an error here overwrites any
				// commit error.
				segment.checkCloseWriteSegment();
			} catch (Exception e) {
				commitError = e;
				l.error(e);
			}
		}
	};

}
