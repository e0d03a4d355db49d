/*
 * Builds log factories whose instantiator turns the six log attributes (type, device, actor, actor
 * instance, action, thread policy) into QuareTecImpl objects. Each constructor sets an anonymous
 * STLInstantiateImpl on the STLFacBase parent, which then uses it to create logs. The second
 * constructor also passes the attributes to the parent before installing the instantiator.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STLFacBase;
import com.lanbelor.translog.log.msg.STLInstantiateImpl;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

/**
 * Factory whose instances are always QuareTecImpl. Both constructors install the same instantiator,
 * so every log created here can add SOAP content.
 */
public class STLFacSoap extends STLFacBase<QuareTec>
{
	public STLFacSoap()
	{
		// The implicit super() call has already run here, so the parent class constructor cannot
		// see this instantiator.
		setInstantiateImpl(
				new STLInstantiateImpl<QuareTec>()
				{
					@Override
					public QuareTec newSTLInstance(STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action, STLCurrentThreadPolicy policy)
					{
						// The callback's arguments are forwarded in the order received, so this
						// relies on QuareTecImpl taking them in the same order.
						return new QuareTecImpl(type, device, actor, actorInstance, action, policy);
					}
				});
	}

	public STLFacSoap(
		  STLType type
		, STLDevice device
		, STLActor actor
		, STLActorInstance actorInstance
		, STLAction action
		, STLCurrentThreadPolicy addToCurrentThreadPolicy) 
	{
		// Java requires super() to come first, so the parent gets these values before the
		// instantiator is set.
		super(type, device, actor, actorInstance, action, addToCurrentThreadPolicy);
		setInstantiateImpl(
				new STLInstantiateImpl<QuareTec>()
				{
					@Override
					public QuareTec newSTLInstance(STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action, STLCurrentThreadPolicy policy)
					{
						return new QuareTecImpl(type, device, actor, actorInstance, action, policy);
					}
				});
	}
}
