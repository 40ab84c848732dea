/*
 * Passes all six arguments to the standard pool unchanged and adds nothing.
 */
package com.elvevia.os;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The pool PriorityAsyncTask runs on.
 */
public class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor {

	/**
	 * With an unbounded queue such as a PriorityBlockingQueue, no thread beyond corePoolSize is
	 * started.
	 */
	public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}
}
