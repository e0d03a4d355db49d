// Stand-in for the maker's STL logging core: the factory of plain logs.
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLMainType;
import com.lanbelor.translog.log.obj.STLType;

public class STLFac extends STLFacBase<STL> {

	public STLFac(STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action, STLCurrentThreadPolicy policy) {
		super(type, device, actor, actorInstance, action, policy);
		setInstantiateImpl((t, d, a, ai, ac, p) -> new STLMsgBase(STLMainType.STL, d, a, ai, ac, t, p));
	}
}
