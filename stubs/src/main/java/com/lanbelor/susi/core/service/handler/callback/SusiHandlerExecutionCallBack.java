// Stand-in for the SUSI service framework: the code of a handler. A handler element whose
// classLoadName names the callback class becomes the callback; classLoaded runs once the
// configuration is read, and execute for each transaction whose data filterData accepts.
package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

public abstract class SusiHandlerExecutionCallBack<T extends SusiTransactionInstance> extends SusiHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		classLoaded();
	}

	public void classLoaded() throws CodeSystemException {
	}

	/**
	 * the handler element, which holds the attributes
	 */
	public SusiHandler handler() {
		return this;
	}

	public boolean filterData(SusiTransactionData data, STL stl) throws CodeSystemException {
		return true;
	}

	public abstract HandlerTerminationCondition execute(T trans) throws SException;

	public String getName() {
		return getKey();
	}
}
