// Stand-in for the maker's STL logging core: what one processor keeps for one log.
package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

public class STLProcObjBase {

	private final STL stl;
	protected final STLMsgProcBase<?, ?> msgProcessor;
	/**
	 * The levels logged so far, each at its ordinal.
	 */
	protected STLLevel[] levelsLogged = new STLLevel[STLLevel.values().length];

	public STLProcObjBase(STL stl, STLMsgProcBase<?, ?> msgProcessor) {
		this.stl = stl;
		this.msgProcessor = msgProcessor;
	}

	public STL getStl() {
		return stl;
	}

	public STLMsgProcBase<?, ?> processor() {
		return msgProcessor;
	}

	public void setLevelLogged(STLLevel level) {
		levelsLogged[level.ordinal()] = level;
	}

	public STLLevel[] getLevelsLogged() {
		return levelsLogged;
	}

	public boolean isOneLevelLogged() {
		for (STLLevel l : levelsLogged) {
			if (l != null)
				return true;
		}
		return false;
	}

	public void commit() {
	}
}
