/*
 * Runs doInBackground on a shared cached thread pool and posts onPostExecute to the main looper,
 * using a run counter to drop stale results.
 */
package com.evrimex.sayler.mediacenter.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background task without generics. doInBackground runs on a worker thread; onPostExecute runs on
 * the main thread only when doInBackground returned true and the run was not cancelled. An
 * instance may be executed again: each execute or cancel starts a new run, and only the latest
 * run delivers its result.
 */
public abstract class AsyncTask {
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	private volatile int mRun = 0;

	public void execute() {
		// Each run keeps its own number: execute takes 1, a cancel makes mRun 2, so the check for
		// run 1 fails and nothing is delivered.
		final int run = ++mRun;
		sExecutor.execute(new Runnable() {
			public void run() {
				if (doInBackground() && run == mRun) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							// Checked again on the main thread, because a cancel or a newer
							// execute can come between posting and delivery.
							if (run == mRun) {
								onPostExecute();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * A running doInBackground finishes, but its result is dropped.
	 */
	public void cancel() {
		mRun++;
	}

	protected abstract boolean doInBackground();

	protected void onPostExecute() {
	}
}
