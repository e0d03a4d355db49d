/*
 * Response for an overview query that groups result records by the segment they came from, and can
 * flatten them into one list.
 */
package com.lanbelor.translog.query.obj;

import java.util.ArrayList;

public class STLOverviewRsp extends STLBaseRsp {
	private ArrayList<STLOverviewSegment> segments = new ArrayList<STLOverviewSegment>();
	
	public STLOverviewRsp () {
		super();
	}

	private static final long serialVersionUID = -6281294883606162106L;

	public ArrayList<STLOverviewSegment> getSegments() {
		return segments;
	}

	public void setSegments(ArrayList<STLOverviewSegment> segments) {
		this.segments = segments;
	}

	/**
	 * Walks segments in order, then records within each, and stamps every record with its
	 * segment's info; the records are changed in place, not copied. Example: segments holding 2
	 * and 1 records give a list of 3. An empty segment adds nothing, and a null list set through
	 * setSegments makes the loop throw NullPointerException.
	 */
	public ArrayList<STLDto> toSTLDtoList() {
		ArrayList<STLDto> list = new ArrayList<STLDto>();
		for (STLOverviewSegment seg : segments) {
			for (STLDto dto : seg) {
				dto.setSegRef(seg.getSegmentInfo());
				list.add(dto);
			}
		}
		return list;
	}
}
