// Stand-in for the maker's general-purpose library: statistics of durations in milliseconds,
// the percentiles from an HdrHistogram.
package com.lanbelor.generalpurpose.utils.time;

import org.HdrHistogram.Histogram;

public class DurationPercentageCalculator {

	private final Histogram histogram = new Histogram(3);
	private long totalTime = 0;

	public void add(int duration) {
		histogram.recordValue(duration);
		totalTime += duration;
	}

	public long min() {
		return histogram.getMinValue();
	}

	public long max() {
		return histogram.getMaxValue();
	}

	public long totalTime() {
		return totalTime;
	}

	public long totalCount() {
		return histogram.getTotalCount();
	}

	/**
	 * the duration the given percent of the values are at or below
	 */
	public long calculateP(int percent) {
		return histogram.getValueAtPercentile(percent);
	}
}
