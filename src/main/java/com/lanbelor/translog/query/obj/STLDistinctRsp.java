/*
 * Response for a distinct query, holding a list of STLDistinct results alongside the base timing
 * and error data.
 */
package com.lanbelor.translog.query.obj;

import java.util.ArrayList;

public class STLDistinctRsp extends STLBaseRsp {
	
	private static final long serialVersionUID = -6281294883606162106L;

	private ArrayList<STLDistinct> fields = new ArrayList<STLDistinct>();

	public ArrayList<STLDistinct> getFields() {
		return fields;
	}

	public void setFields(ArrayList<STLDistinct> fields) {
		this.fields = fields;
	}



}
