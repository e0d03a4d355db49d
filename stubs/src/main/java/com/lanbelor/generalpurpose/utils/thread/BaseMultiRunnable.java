// Stand-in for the maker's general-purpose library: one task of a MultiRunnableContainer, with
// its own log; it keeps its answer or what it threw.
package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.translog.log.msg.STL;

public abstract class BaseMultiRunnable<RQ, RSP> implements Runnable {

	private final RQ rq;
	private final STL log;
	private RSP rsp;
	private Throwable error;

	public BaseMultiRunnable(RQ rq, STL log) {
		this.rq = rq;
		this.log = log;
	}

	public abstract RSP exec(RQ rq) throws Throwable;

	public void run() {
		try {
			rsp = exec(rq);
		} catch (Throwable t) {
			error = t;
		}
	}

	public STL log() {
		return log;
	}

	public RSP getRsp() {
		return rsp;
	}

	public Throwable getError() {
		return error;
	}
}
