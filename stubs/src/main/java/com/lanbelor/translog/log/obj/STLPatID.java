// Stand-in for the maker's STL logging core.
package com.lanbelor.translog.log.obj;

public class STLPatID extends STLValue<String> {

	public STLPatID(String value) {
		super(STLTag.TAG_PatID, value);
	}
}
