// Stand-in for the SUSI service framework: the thread pool of a service, attribute size
// (default 10).
package com.lanbelor.susi.core.service.threadpool;

import com.lanbelor.codesystem.access.CodeItem;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SusiThreadPool extends CodeItem {

	private static final long serialVersionUID = 1L;

	private transient ThreadPoolExecutor pool = null;

	public synchronized ThreadPoolExecutor getPool() {
		if (pool == null) {
			int size = getAttrValInt("size", 10);
			pool = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
		return pool;
	}
}
