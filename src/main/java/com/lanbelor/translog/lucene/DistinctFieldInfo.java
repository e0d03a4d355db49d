package com.lanbelor.translog.lucene;

/**
 * handles one distinct field value
 *
 */
public class DistinctFieldInfo {
	String value;
	private long count = 0;

	/**
	 * @param value
	 *            the value to handle
	 */
	public DistinctFieldInfo(String value) {
		this.value = value;
	}

	/**
	 * the distinct field value
	 * 
	 * @return the field value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * the count how often occured
	 * 
	 * @return the count
	 */
	public long getCount() {
		return count;
	}

	/**
	 * Package-private, so only the collectors in this package can bump the count; each call adds
	 * exactly one.
	 */
	void increaseCount() {
		count++;
	}

	/**
	 * just set the count to a specific value (allows to restore the object)
	 * 
	 * @param countNew
	 */
	public void setCount(long countNew) {
		count = countNew;
	}
}
