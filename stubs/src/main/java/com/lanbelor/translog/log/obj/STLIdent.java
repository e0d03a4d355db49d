// Stand-in for the maker's STL logging core: names a part of a log as class.method.
package com.lanbelor.translog.log.obj;

public class STLIdent {

	private final String className;
	private final String method;

	public STLIdent(String className, String method) {
		this.className = className;
		this.method = method;
	}

	public String toString() {
		return className + "." + method;
	}
}
