package com.lanbelor.translog.query.obj;

import java.io.Serializable;

/**
 * One value of a distinct field and how often it occurs.
 */
public class STLDistinctItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String value;
	private long count;

	public STLDistinctItem(String value, long count) {
		this.value = value;
		this.count = count;
	}

	public String getValue() {
		return value;
	}

	public long getCount() {
		return count;
	}
}
