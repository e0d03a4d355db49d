package com.lanbelor.translog.lucene;

/**
 * state of a segment: written to, closed for write, or its files zipped
 */
public enum STLSegmentState {
	write, readOnly, zipped
}
