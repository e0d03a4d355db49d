package com.lanbelor.translog.lucene;

/**
 * can hold the field index
 * 
 */
public class FieldIndex<A> {
	/** the field index that should be used */
	A index;

	/**
	 * @param index
	 *            the index to set
	 */
	public FieldIndex(A index) {
		// Stored as given; null is not rejected.
		this.index = index;
	}
}
