// Stand-in for the SUSI service framework: the base of services. A service runs its handler
// children in order for each transaction whose data the handler's filterData accepts; each
// transaction has its own QuareTec log.
package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.SusiFilter;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.QuareTec;
import com.lanbelor.translog.soap.STLFacSoap;

import java.util.Date;

public abstract class SusiBaseServiceImpl extends CodeItem implements SusiService {

	private static final long serialVersionUID = 1L;

	/**
	 * the answer to a status request
	 */
	public static class StatusAliveRsp {

		private final String service;
		private final Date time = new Date();

		public StatusAliveRsp(String service) {
			this.service = service;
		}

		public String toString() {
			return "ALIVE " + service + " " + time;
		}
	}

	private static final STLFacSoap FAC = new STLFacSoap();

	public SusiFilter filter() {
		return new SusiFilter(this);
	}

	public StatusAliveRsp alive(STL stl, SusiService service) throws SException {
		stl.debug("alive " + service.getKey());
		return new StatusAliveRsp(service.getKey());
	}

	/**
	 * a log of a transaction of this service
	 */
	public QuareTec stlInstance(STLAction action) {
		return FAC.instantiate(STLType.Backend, STLDevice.SUSI, STLActor.QuareTecServer, new STLActorInstance(getKey()), action,
				STLCurrentThreadPolicy.SingleInstanceOnThread);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void runHandlers(SusiTransactionInstance trans) throws SException {
		for (SusiHandlerExecutionCallBack h : new IteratorCOBImpl<SusiHandlerExecutionCallBack>(SusiHandlerExecutionCallBack.class, getChilds())) {
			try {
				if (h.filterData(trans.data(), trans.stl())) {
					trans.stl().debug("execute handler " + h.getName());
					h.execute(trans);
				}
			} catch (CodeSystemException e) {
				throw new SException(SExceptionInfo.UnableToAccessConfigEntry, trans.location(), e);
			}
		}
	}

	public abstract void start(QuareTec log) throws Exception;
}
