/*
 * A list of result records that also carries the info of the segment they were read from; being an
 * ArrayList itself, it is iterated directly, as STLOverviewRsp.toSTLDtoList does.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;
import java.util.ArrayList;

public class STLOverviewSegment extends ArrayList<STLDto> implements Serializable {
	/**
	 * Stays null with the no-argument constructor until setSegmentInfo is called.
	 */
	private STLSegmentInfo segmentInfo = null;

	public STLOverviewSegment() {
		super();
	}

	public STLOverviewSegment(STLSegmentInfo segmentInfo) {
		super();
		this.segmentInfo = segmentInfo;
	}
	
	public STLSegmentInfo getSegmentInfo() {
		return segmentInfo;
	}

	public void setSegmentInfo(STLSegmentInfo segmentInfo) {
		this.segmentInfo = segmentInfo;
	}
}
