/*
 * Describes one index segment: the index directory, name and serving endpoint, plus the segment's
 * creation, start and end times, name and state. The endpoint is held as a WSE. String URLs given
 * to constructors or setIndexUrl are wrapped in a WSEImpl, and getIndexUrl unwraps it. getTag
 * looks up some of these values by a short key.
 */
package com.lanbelor.translog.query.obj;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;

import java.io.Serializable;

public class STLSegmentInfo implements Serializable {
	private static final long serialVersionUID = -3047392482509472972L;
	/**
	 * Fields are package-private, so classes in this package can read them without the getters.
	 */
	String indexDir;
	String indexName;
	WSE indexEndpoint = null;
	String segCreaTime;
	String segStartTime;
	String segEndTime;
	String segName;
	String segState;

	public STLSegmentInfo() {
	}
	
	/**
	 * Only the directory and endpoint are set; every other field stays null. A null URL leaves no
	 * endpoint instead of wrapping null.
	 */
	public STLSegmentInfo(String indexDir, String indexUrl) {
		this.indexDir = indexDir;
		this.indexEndpoint = indexUrl != null ? new WSEImpl(indexUrl): null;
	}
	
	public STLSegmentInfo(String indexDir, String indexName, String indexUrl, String segCreaTime, String segStartTime, String segEndTime, String segName, String segState) {
		// Wraps the URL string, or passes null, and delegates to the endpoint constructor.
		this(indexDir, indexName, indexUrl != null ? new WSEImpl(indexUrl): null, segCreaTime, segStartTime, segEndTime, segName, segState);
	}
	
	public STLSegmentInfo(String indexDir, String indexName, WSE indexEndpoint, String segCreaTime, String segStartTime, String segEndTime, String segName, String segState) {
		this.indexDir = indexDir;
		this.indexName = indexName;
		this.indexEndpoint = indexEndpoint;
		this.segCreaTime = segCreaTime;
		this.segStartTime = segStartTime;
		this.segEndTime = segEndTime;
		this.segName = segName;
		this.segState = segState;
	}
	
	public String getIndexDir() {
		return this.indexDir;
	}

	public void setIndexDir(String indexDir) {
		this.indexDir = indexDir;
	}

	public String getIndexName() {
		return this.indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * Returns null when no endpoint is set, so a null given to setIndexUrl reads back as null.
	 */
	public String getIndexUrl() {
		String indexUrl = null;
		if (this.indexEndpoint != null) {
			indexUrl = this.indexEndpoint.url();
		}
		return indexUrl;
	}

	public void setIndexUrl(String indexUrl) {
		this.indexEndpoint = indexUrl != null ? new WSEImpl(indexUrl): null;
	}

	public WSE getIndexEndpoint() {
		return indexEndpoint;
	}

	public void setIndexEndpoint(WSE indexEndpoint) {
		this.indexEndpoint = indexEndpoint;
	}

	public String getSegCreaTime() {
		return this.segCreaTime;
	}

	public void setSegCreaTime(String segCreaTime) {
		this.segCreaTime = segCreaTime;
	}

	public String getSegStartTime() {
		return this.segStartTime;
	}

	public void setSegStartTime(String segStartTime) {
		this.segStartTime = segStartTime;
	}

	public String getSegEndTime() {
		return this.segEndTime;
	}

	public void setSegEndTime(String segEndTime) {
		this.segEndTime = segEndTime;
	}
	
	public String getSegName() {
		return this.segName;
	}

	public void setSegName(String segName) {
		this.segName = segName;
	}

	public String getSegState() {
		return this.segState;
	}

	public void setSegState(String segState) {
		this.segState = segState;
	}

	/**
	 * "name" and "index" both return the index name, and "date" returns the segment name.
	 * "creaTime", "url", "dir" and "state" return their matching values, and start and end times
	 * have no key. Any other key throws a checked Exception naming it, and a null tag throws
	 * NullPointerException from equals.
	 */
	public String getTag(String tag) throws Exception {
		if (tag.equals("name")) return this.getIndexName();
		else if (tag.equals("creaTime")) return this.getSegCreaTime();
		else if (tag.equals("date")) return this.getSegName();
		else if (tag.equals("url")) return this.getIndexUrl();
		else if (tag.equals("dir")) return this.getIndexDir();
		else if (tag.equals("state")) return this.getSegState();
		else if (tag.equals("index")) return this.getIndexName();
		else throw new Exception("wrong tag name :"+tag);
	}

	/**
	 * The endpoint is concatenated as an object, so its text comes from the WSE implementation's
	 * toString, not from getIndexUrl; times and state are left out.
	 */
	public String toString() {
		return "["
				+ "indexUrl: "+this.indexEndpoint
				+ ", indexDir: "+this.indexDir
				+ ", indexName: "+this.indexName
				+ ", segName: "+this.segName
				+ "]";
	}
	
}
