/*
 * Runs one task() on a new worker thread and delivers the outcome on the main looper. threadRun
 * stores the result, sets finished and posts taskCompletedInternal, which calls taskCompleted or,
 * after a cancel, cancelPost with the cancel argument. When built with a progress wait, start also
 * schedules onProgress on the main thread, and it repeats while it returns a positive delay and
 * the task is neither finished nor canceled. Cancel only raises a flag, so task() has to poll
 * isCanceled to stop early.
 */
package com.hm.randomslideshow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BackgroundTask<T> {

	protected Context context;
	protected Thread thread;
	protected Handler handler;
	/**
	 * Volatile so task() on the worker thread sees a cancel made from another thread.
	 */
	protected volatile boolean canceled;
	protected Object cancelParam;
	protected boolean finished;
	protected boolean requiresProgress;
	protected long progressWait;
	protected T result;

	private BackgroundTask(final Context context, final boolean requiresProgress, final long progressWait) {
		this.context = context;
		// The thread is built once, so start may be called only once, as a second Thread.start
		// throws.
		thread = new Thread(this::threadRun);
		handler = new Handler(Looper.getMainLooper());
		this.requiresProgress = requiresProgress;
		this.progressWait = progressWait;
		canceled = false;
		finished = false;
	}

	public BackgroundTask(final Context context) {
		this(context, false, 0L);
	}

	public BackgroundTask(final Context context, final long progressWait) {
		this(context, true, progressWait);
	}

	protected abstract T task();

	protected abstract void taskCompleted();

	protected void cancelPre(final Object obj) {
	}

	protected void cancelPost(final Object obj) {
	}

	protected int onProgress() {
		return 0;
	}

	public void start() {
		thread.start();
		if (requiresProgress) {
			// A zero or negative wait runs the first progress call at the next main-loop turn; a
			// wait of 500 runs it half a second after start.
			if (progressWait <= 0L) {
				handler.post(this::onProgressInternal);
			} else {
				handler.postDelayed(() -> onProgressInternal(), progressWait);
			}
		}
	}

	public void cancel(final Object obj) {
		canceled = true;
		cancelParam = obj;
		cancelPre(obj);
	}

	public void cancel() {
		cancel(null);
	}

	public boolean isRunning() {
		return !finished && thread.isAlive();
	}

	public boolean isActive() {
		return !canceled && isRunning();
	}

	public boolean isCanceled() {
		return canceled;
	}

	private void threadRun() {
		result = task();
		finished = true;
		handler.post(() -> taskCompletedInternal());
	}

	private void taskCompletedInternal() {
		// Callbacks are dropped for an Activity that is finishing or destroyed, so neither
		// taskCompleted nor cancelPost runs on a dead screen.
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;
			if (activity.isFinishing() || activity.isDestroyed()) {
				return;
			}
		}
		if (canceled) {
			cancelPost(cancelParam);
		} else {
			taskCompleted();
		}
	}

	private void onProgressInternal() {
		if (!finished && !canceled) {
			final int delay = onProgress();
			if (delay > 0) {
				handler.postDelayed(() -> onProgressInternal(), delay);
			}
		}
	}
}
