// Stand-in for the maker's STL logging core: tells which levels a log takes.
package com.lanbelor.translog.log.obj;

public class STLShouldLog {

	private final STLLevel level;

	public STLShouldLog(STLLevel level) {
		this.level = level;
	}

	public boolean log(STLLevel l) {
		return l.isLogged(level);
	}

	public boolean trace() {
		return log(STLLevel.TRACE);
	}

	public boolean debug() {
		return log(STLLevel.DEBUG);
	}

	public boolean info() {
		return log(STLLevel.INFO);
	}
}
