// Stand-in for the maker's STL logging core.
package com.lanbelor.translog.log.obj;

public class STLAction extends STLValue<String> {

	public STLAction(String value) {
		super(STLTag.TAG_Action, value);
	}
}
