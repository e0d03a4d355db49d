package com.lanbelor.translog.lucene;

/**
 * configuration of a {@link VelleRio} store: its directory, the length of a segment's time slot
 * and how segments are committed
 */
public class VelleRioCfg {

	private String dir;
	private long segmentMillis;
	private boolean useCommitThread;
	private long commitMillis;
	private long noCommitMillis;

	public VelleRioCfg(String dir, long segmentMillis, boolean useCommitThread, long commitMillis, long noCommitMillis) {
		this.dir = dir;
		this.segmentMillis = segmentMillis;
		this.useCommitThread = useCommitThread;
		this.commitMillis = commitMillis;
		this.noCommitMillis = noCommitMillis;
	}

	public String getDir() {
		return dir;
	}

	public long getSegmentMillis() {
		return segmentMillis;
	}

	public boolean isUseCommitThread() {
		return useCommitThread;
	}

	/**
	 * the wait between two runs of the commit thread while there is work
	 */
	public long getCommitMillis() {
		return commitMillis;
	}

	/**
	 * the wait between two runs of the commit thread once it is idle
	 */
	public long getNoCommitMillis() {
		return noCommitMillis;
	}
}
