/*
 * Request for an "overview" query, built on the shared query parameters of its parent class plus
 * two flags, resetPage and addPartDurationFields. Every constructor sets queryType to "overview".
 * cloneForSegment makes a copy of a request that is bound to a given segment.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;

public class STLOverviewRq extends STLDistinctRq implements Serializable {
	private static final long serialVersionUID = -8478073698942990303L;
	/**
	 * Both flags default to false. Only the second and third constructors take resetPage, and
	 * addPartDurationFields is set only through its setter.
	 */
	private boolean resetPage=false;
	private boolean addPartDurationFields=false;
	public STLOverviewRq() {
		super();
		this.queryType="overview";
	}

	public STLOverviewRq(String query, String startDate, String endDate, String searcherStateID,
			boolean refreshSearcher, boolean resetPage, int maxResults) {
		// The cast makes the varargs parameter receive a null array rather than a one-element
		// array holding null.
		super(query, startDate, endDate, searcherStateID, refreshSearcher, maxResults,(String[]) null);
		this.resetPage=resetPage;
		this.queryType="overview";
	}

	public STLOverviewRq(STLSegmentInfo segInfo, String query, String startDate, String endDate, String searcherStateID,
			boolean refreshSearcher, boolean resetPage, int maxResults, String... fields) {
		super(segInfo,query, startDate, endDate, searcherStateID, refreshSearcher, maxResults, fields);
		this.resetPage=resetPage;
		this.queryType="overview";
		}

	public boolean isAddPartDurationFields() {
		return addPartDurationFields;
	}

	public void setAddPartDurationFields(boolean addPartDurationFields) {
		this.addPartDurationFields = addPartDurationFields;
	}

	/**
	 * Builds a new request for segInfo with the same query, dates, searcher state, refresh flag,
	 * resetPage, maxResults and fields. addPartDurationFields has no constructor parameter, so it
	 * is copied with the setter afterwards; without that line the clone would have false.
	 */
	public STLOverviewRq cloneForSegment(STLSegmentInfo segInfo) {
		STLOverviewRq rq = new STLOverviewRq(segInfo,this.query, this.startDate, this.endDate, this.searcherStateID, this.refreshSearcher, this.resetPage,this.maxResults, this.fields);
		rq.setAddPartDurationFields(this.isAddPartDurationFields());
		return rq;
	};
	
	public boolean isResetPage() {
		return resetPage;
	}

	public void setResetPage(boolean resetPage) {
		this.resetPage = resetPage;
	}

	@Override
	public String toString() {
		// Appends the two flags, one per line, after the parent's text.
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("resetPage: "+this.resetPage);sb.append("\n");
		sb.append("addPartDurationFields: "+this.addPartDurationFields);sb.append("\n");
		return sb.toString();
	}
	
	
	

}
