// Stand-in for the maker's STL logging core: makes the logs of a factory.
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

public interface STLInstantiateImpl<T extends STL> {

	public T newSTLInstance(STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action, STLCurrentThreadPolicy policy);
}
