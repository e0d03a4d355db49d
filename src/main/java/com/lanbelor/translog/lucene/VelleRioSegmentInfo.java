/*
 * Holds what is known of one segment: its name, its state and its time slot, read from its folder
 * or taken from a live segment. The slot's start is inclusive and its end exclusive.
 */
package com.lanbelor.translog.lucene;

import java.util.Date;

/**
 * what is known of a segment from its folder: name, state and time slot
 */
public class VelleRioSegmentInfo {

	private String name;
	private STLSegmentState state;
	private long start;
	private long end;

	public VelleRioSegmentInfo(String name, STLSegmentState state, long start, long end) {
		this.name = name;
		this.state = state;
		this.start = start;
		this.end = end;
	}

	public String name() {
		return name;
	}

	public STLSegmentState state() {
		return state;
	}

	/**
	 * Returns the same value as segmentStartTime; STLUtil sorts segments newest first by it.
	 */
	public long segmentCreationTime() {
		return start;
	}

	public long segmentStartTime() {
		return start;
	}

	public long segmentEndTime() {
		return end;
	}

	public String toString() {
		return name + " [" + state + ", " + new Date(start) + " - " + new Date(end) + "]";
	}
}
