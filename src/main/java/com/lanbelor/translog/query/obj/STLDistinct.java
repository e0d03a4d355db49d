/*
 * Serializable result for one field: the field name, a list of items and a type among distinct,
 * duration and histogram.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;
import java.util.ArrayList;

public class STLDistinct implements Serializable {
	private static final long serialVersionUID = 5767314618533891352L;

	public enum STLDistinctType {
		distinct, duration, histogram;
	}

	private ArrayList<STLDistinctItem> items = new ArrayList<STLDistinctItem>();
	private String field;
	/**
	 * Only the two-argument constructor assigns it and there is no setter, so otherwise it stays
	 * null.
	 */
	private STLDistinctType type = null;


	public STLDistinct() {
		
	}

	public STLDistinct(STLDistinctType type, String field) {
		this.field = field;
		this.type = type;
	}

	public STLDistinct(String field) {
		this.field = field;
		this.type = type;
	}

	public STLDistinctType type() {
		return type;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public ArrayList<STLDistinctItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<STLDistinctItem> items) {
		this.items = items;
	}


}
