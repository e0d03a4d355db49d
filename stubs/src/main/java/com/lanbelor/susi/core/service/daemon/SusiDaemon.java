// Stand-in for the SUSI service framework: a service that runs its handlers every intervalMillis
// (attribute, default 60000), each run with its own transaction log.
package com.lanbelor.susi.core.service.daemon;

import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.soap.QuareTec;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SusiDaemon extends SusiBaseServiceImpl {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized void start(QuareTec log) {
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleWithFixedDelay(this::runOnce, 0, getAttrValInt("intervalMillis", 60000), TimeUnit.MILLISECONDS);
		log.info("daemon " + getKey() + " started");
	}

	/**
	 * one run of the handlers
	 */
	public void runOnce() {
		QuareTec stl = stlInstance(new STLAction(getKey()));
		try {
			runHandlers(new DaemonTransactionInstance(this, stl));
		} catch (Exception e) {
			stl.error(e);
		} finally {
			stl.commitCatched();
		}
	}
}
