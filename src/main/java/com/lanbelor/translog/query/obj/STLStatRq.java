/*
 * Request for a "stat" query over a set of field names, with a persentileTicksPerHalfDistance
 * setting that defaults to 5. Both constructors take the fields as varargs and set queryType to
 * "stat". cloneForSegment makes a copy bound to another segment.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;

public class STLStatRq extends STLBaseRq implements Serializable {
	private static final long serialVersionUID = -8478073698942990303L;
	/**
	 * Kept as the array reference given, so a caller changing that array later also changes this
	 * request and every clone made from it.
	 */
	protected String[] fields;
	private int persentileTicksPerHalfDistance=5;
	
	public int getPersentileTicksPerHalfDistance() {
		return persentileTicksPerHalfDistance;
	}

	public void setPersentileTicksPerHalfDistance(int persentileTicksPerHalfDistance) {
		this.persentileTicksPerHalfDistance = persentileTicksPerHalfDistance;
	}

	public STLStatRq() {
		super();
		this.queryType="stat";
	}

	public STLStatRq(String query, String startDate, String endDate, String searcherStateID,
			boolean refreshSearcher, int maxResults, String... fields) {
		super(query, startDate,endDate, query, maxResults, searcherStateID, refreshSearcher);
		this.fields = fields;
		this.queryType="stat";
	}

	public STLStatRq(STLSegmentInfo segInfo, String query, String startDate, String endDate, String searcherStateID,
			boolean refreshSearcher, int maxResults, String... fields) {
		super(segInfo,query, startDate,endDate, query, maxResults, searcherStateID, refreshSearcher);
		this.fields = fields;
		this.queryType="stat";
	}

	/**
	 * Copies the request values onto a new request for segInfo. The tick setting has no
	 * constructor parameter, so it is copied with its setter; without that line the clone would
	 * fall back to 5. The fields array is shared, not copied.
	 */
	public STLStatRq cloneForSegment(STLSegmentInfo segInfo) {
		STLStatRq rq = new STLStatRq(segInfo,this.query, this.startDate,this.endDate, this.searcherStateID, this.refreshSearcher,this.maxResults, this.fields);
		rq.setPersentileTicksPerHalfDistance(this.persentileTicksPerHalfDistance);
		return rq;
	};

	public String[] getFields() {
		return this.fields;
	}
	
	public void setFields(String[] fields) {
		this.fields=fields;
	}
	
}
