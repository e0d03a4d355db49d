// Stand-in for the maker's STL logging core: a timed part of a log; parts nest.
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLIdent;

import java.util.ArrayList;
import java.util.List;

public class STLPart {

	private final STLPart parent;
	private final STLIdent ident;
	private final long start = System.currentTimeMillis();
	private long end = -1;
	private List<STLPart> childs = null;

	public STLPart(STLPart parent, STLIdent ident) {
		this.parent = parent;
		this.ident = ident;
		if (parent != null) {
			if (parent.childs == null)
				parent.childs = new ArrayList<>();
			parent.childs.add(this);
		}
	}

	public void stop() {
		if (end < 0)
			end = System.currentTimeMillis();
	}

	public STLPart getParent() {
		return parent;
	}

	public STLIdent getIdent() {
		return ident;
	}

	public long getStart() {
		return start;
	}

	/**
	 * Milliseconds from start to stop, or to now while running.
	 */
	public long getAllDoneIn() {
		return (end < 0 ? System.currentTimeMillis() : end) - start;
	}

	/**
	 * Null when the part has no children.
	 */
	public List<STLPart> getChilds() {
		return childs;
	}
}
