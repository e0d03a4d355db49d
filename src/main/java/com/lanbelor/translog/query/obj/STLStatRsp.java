/*
 * Response for a stat query, holding a list of per-segment stat entries.
 */
package com.lanbelor.translog.query.obj;

import java.util.ArrayList;
import java.util.List;

public class STLStatRsp extends STLBaseRsp {
	private static final long serialVersionUID = -6281294883606162106L;
	List<STLStatSegment> segments = new ArrayList<STLStatSegment>();


	public STLStatRsp () {
		super();
	}

	public List<STLStatSegment> getSegments() {
		return segments;
	}

	public void setSegments(List<STLStatSegment> segments) {
		this.segments = segments;
	}

	/**
	 * Creates an empty entry for the segment, appends it and returns it so the caller can fill its
	 * STLHisto list. Calling it twice with one segment adds two entries. Going through
	 * getSegments, it appends to whatever list setSegments last installed.
	 */
	public STLStatSegment add(STLSegmentInfo segment){
		STLStatSegment sq = new STLStatSegment();
		sq.setSegment(segment);
		getSegments().add(sq);
		return sq;
	}
	
}
