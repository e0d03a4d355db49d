/*
 * Names one field and collects its histogram items. The list starts empty and getItems hands it
 * out directly, so callers fill it in place.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The percentile histogram of one field.
 */
public class STLHisto implements Serializable {
	private static final long serialVersionUID = 1L;

	private String field;
	private ArrayList<STLHistoItem> items = new ArrayList<STLHistoItem>();

	public STLHisto(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}

	public ArrayList<STLHistoItem> getItems() {
		return items;
	}
}
