// Stand-in for the maker's STL logging core.
package com.lanbelor.translog.log.obj;

public class STLActorInstance extends STLValue<String> {

	public STLActorInstance(String value) {
		super(STLTag.TAG_ActorInstance, value);
	}
}
