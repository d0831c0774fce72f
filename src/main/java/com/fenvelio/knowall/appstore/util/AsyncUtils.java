/*
 * Starts AsyncTask instances together with their parameters, using the parallel executor instead
 * of the serial default.
 */
package com.fenvelio.knowall.appstore.util;

import android.os.AsyncTask;

public class AsyncUtils {
	/** Runs the task on the shared thread pool, so tasks don't wait for one another. */
	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
