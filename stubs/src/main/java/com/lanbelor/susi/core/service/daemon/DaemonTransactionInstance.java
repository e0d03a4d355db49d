// Stand-in for the SUSI service framework: one run of a daemon.
package com.lanbelor.susi.core.service.daemon;

import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.soap.QuareTec;

public class DaemonTransactionInstance extends SusiTransactionInstance {

	public DaemonTransactionInstance(SusiDaemon daemon, QuareTec stl) {
		super(daemon, null, stl);
	}
}
