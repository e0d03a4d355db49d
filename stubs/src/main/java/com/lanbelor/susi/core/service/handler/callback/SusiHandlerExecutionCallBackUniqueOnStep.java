// Stand-in for the SUSI service framework: a handler that runs as one step of a request; it
// adds nothing to SusiHandlerExecutionCallBack here.
package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public abstract class SusiHandlerExecutionCallBackUniqueOnStep<T extends SusiTransactionInstance> extends SusiHandlerExecutionCallBack<T> {

	private static final long serialVersionUID = 1L;
}
