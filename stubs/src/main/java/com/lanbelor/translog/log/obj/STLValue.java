// Stand-in for the maker's STL logging core: a value of a log under its tag; an analyzing value
// is indexed as full text.
package com.lanbelor.translog.log.obj;

public class STLValue<T> {

	private final STLTag<T> tag;
	private final T value;
	private final boolean analyzing;

	public STLValue(STLTag<T> tag, T value) {
		this(tag, value, false);
	}

	public STLValue(STLTag<T> tag, T value, boolean analyzing) {
		this.tag = tag;
		this.value = value;
		this.analyzing = analyzing;
	}

	public STLTag<T> tag() {
		return tag;
	}

	public T value() {
		return value;
	}

	public String valueString() {
		return String.valueOf(value);
	}

	public boolean isAnalyzing() {
		return analyzing;
	}

	public String toString() {
		return valueString();
	}
}
