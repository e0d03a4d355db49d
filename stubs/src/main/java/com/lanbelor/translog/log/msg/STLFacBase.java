// Stand-in for the maker's STL logging core: a factory of logs of one kind, with the identity
// they start with.
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

public class STLFacBase<T extends STL> {

	private STLType type;
	private STLDevice device;
	private STLActor actor;
	private STLActorInstance actorInstance;
	private STLAction action;
	private STLCurrentThreadPolicy policy;
	private STLInstantiateImpl<T> instantiateImpl;

	public STLFacBase() {
	}

	public STLFacBase(STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action, STLCurrentThreadPolicy policy) {
		this.type = type;
		this.device = device;
		this.actor = actor;
		this.actorInstance = actorInstance;
		this.action = action;
		this.policy = policy;
	}

	public void setInstantiateImpl(STLInstantiateImpl<T> instantiateImpl) {
		this.instantiateImpl = instantiateImpl;
	}

	public T instantiate(STLAction action) {
		return instantiate(type, device, actor, actorInstance, action, policy);
	}

	public T instantiate(STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action, STLCurrentThreadPolicy policy) {
		return instantiateImpl.newSTLInstance(type, device, actor, actorInstance, action, policy);
	}
}
