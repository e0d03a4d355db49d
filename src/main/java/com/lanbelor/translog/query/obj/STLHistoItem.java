/*
 * Serializable data holder for one entry with a value, its count, a percentile and the percentile
 * level iterated to. It has no logic beyond getters and setters.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;

public class STLHistoItem implements Serializable {
	private static final long serialVersionUID = -1958523146723822349L;

	

	public STLHistoItem() {
		super();
	}

	/**
	 * The argument order is value, count, percentile, level, which differs from the field
	 * declaration order below.
	 */
	public STLHistoItem(double value, long count, double percentile,
			double percentileLevelIteratedTo) {
		super();
		this.value = value;
		this.count = count;
		this.percentile = percentile;
		this.percentileLevelIteratedTo = percentileLevelIteratedTo;
	}

	private double value;
	private double percentile;
	private double percentileLevelIteratedTo;
	private long count;

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getPercentileLevelIteratedTo() {
		return percentileLevelIteratedTo;
	}

	public void setPercentileLevelIteratedTo(double percentileLevelIteratedTo) {
		this.percentileLevelIteratedTo = percentileLevelIteratedTo;
	}

	public double getPercentile() {
		return percentile;
	}

	public void setPercentile(double percentile) {
		this.percentile = percentile;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
