// Stand-in for the maker's general-purpose library: runs tasks in parallel, on the given
// executor or on maxParallel threads of its own.
package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class MultiRunnableContainer<RQ, RSP> implements Iterable<BaseMultiRunnable<RQ, RSP>> {

	private final String name;
	private final STL log;
	private final ExecutorService executor;
	private final boolean ownExecutor;
	private final List<BaseMultiRunnable<RQ, RSP>> runnables = new ArrayList<>();
	private final List<Future<?>> futures = new ArrayList<>();

	public MultiRunnableContainer(String name, int maxParallel, STL log) {
		this(name, maxParallel, log, null);
	}

	public MultiRunnableContainer(String name, int maxParallel, STL log, ThreadPoolExecutor executor) {
		this.name = name;
		this.log = log;
		this.ownExecutor = executor == null;
		this.executor = executor != null ? executor : Executors.newFixedThreadPool(maxParallel);
	}

	public void add(BaseMultiRunnable<RQ, RSP> runnable) {
		runnables.add(runnable);
		futures.add(executor.submit(runnable));
	}

	/**
	 * waits until every task has finished
	 */
	public void waitForAll() throws Exception {
		for (Future<?> f : futures)
			f.get();
		if (ownExecutor)
			executor.shutdown();
		log.trace(name + " - all " + runnables.size() + " tasks done");
	}

	public Iterator<BaseMultiRunnable<RQ, RSP>> iterator() {
		return runnables.iterator();
	}
}
