package com.lanbelor.translog.lucene;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * the time slot of a segment, from its start (inclusive) to its end (exclusive); the segment is
 * named after the start, e.g. 20260317120000
 */
public class VelleRioSegmentCalculator {

	private long start;
	private long end;

	VelleRioSegmentCalculator(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * the slot of the given length that holds the time, slots counted from the epoch
	 */
	static VelleRioSegmentCalculator forTime(long time, long segmentMillis) {
		long start = time - Math.floorMod(time, segmentMillis);
		return new VelleRioSegmentCalculator(start, start + segmentMillis);
	}

	public String segmentName() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(start));
	}

	public boolean doesSegmentMatch(long time) {
		return time >= start && time < end;
	}

	/**
	 * the start of the time slot
	 */
	public long segmentCrationMillis() {
		return start;
	}

	public long segmentEndMillis() {
		return end;
	}
}
