/*
 * Stat result for one segment: the segment's info paired with a list of STLHisto entries, which
 * starts empty and is filled by callers through getFields.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;
import java.util.ArrayList;

public class STLStatSegment implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<STLHisto> fields = new ArrayList<STLHisto>();
	/**
	 * Null until setSegment is called; STLStatRsp.add sets it right after construction.
	 */
	private STLSegmentInfo segment=null;
	public STLStatSegment () {
		super();
	}
	
	public STLSegmentInfo getSegment() {
		return segment;
	}

	public void setSegment(STLSegmentInfo segment) {
		this.segment = segment;
	}

	public ArrayList<STLHisto> getFields() {
		return fields;
	}

	public void setFields(ArrayList<STLHisto> fields) {
		this.fields = fields;
	}
	
}
