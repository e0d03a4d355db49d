/*
 * List of per-segment buffer requests; the one-argument constructor starts it with a single entry.
 */
package com.lanbelor.translog.query.obj;

import java.util.ArrayList;

public class STLBufferRq extends ArrayList<STLBufferRqSegment>{
	
	private static final long serialVersionUID = -8793659243353454800L;

	public STLBufferRq() {
	}
	
	public STLBufferRq(STLBufferRqSegment sg) {
		add(sg);
	}

}
