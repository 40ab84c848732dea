/*
 * Single-method callback taking a Runnable and the ThreadPoolExecutor handling it.
 */
package com.elvevia.os;

public interface RejectedExecutionHandler {

	public void rejectedExecution(Runnable r,
			ThreadPoolExecutor executor);

}
