/*
 * Provides a reusable delay: one worker thread loops, waiting for schedule(), then waiting up to
 * amount milliseconds, then posting task() to the main thread unless canceled or finished. Three
 * monitor objects, each with a flag, act as latched signals, so a notify sent before its wait
 * begins is not lost. cancel() wakes either wait and, unless finish() has run, blocks until the
 * worker reports back; finish() releases every wait and ends the loop. start() must run once
 * before schedule() has any effect.
 */
package com.hm.randomslideshow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BackgroundTimer {

	protected final Context context;
	protected final long amount;
	protected final Thread thread;
	protected final Handler handler;
	protected volatile boolean canceled;
	protected volatile boolean finished;
	private final Object scheduleObj;
	private final Object timerObj;
	private final Object cancelObj;
	private volatile boolean notifiedSO;
	private volatile boolean notifiedTO;
	private volatile boolean notifiedCO;

	BackgroundTimer(final Context context, final long amount) {
		super();
		this.context = context;
		this.amount = amount;
		thread = new Thread(this::threadRun);
		handler = new Handler(Looper.getMainLooper());
		canceled = false;
		finished = false;
		scheduleObj = new Object();
		timerObj = new Object();
		cancelObj = new Object();
		notifiedSO = false;
		notifiedTO = false;
		notifiedCO = false;
	}

	protected abstract void task();

	public void start() {
		thread.start();
	}

	public void schedule() {
		// Clearing notifiedTO drops a timer signal left by an earlier cancel that hit while the
		// worker was idle, so the new delay runs its full length.
		canceled = false;
		notifiedTO = false;
		scheduleNotify();
	}

	/**
	 * Blocks the caller until the worker acknowledges through cancelNotify, or until finish().
	 * Waking both waits lets the worker reach a canceled check wherever it is parked. The worker
	 * acknowledges only after the schedule wait, which the scheduleNotify here always releases, so
	 * each cancel gets one acknowledgement.
	 */
	public void cancel() {
		canceled = true;
		timerNotify();
		scheduleNotify();
		if (!finished) {
			cancelWait();
		}
	}

	public void finish() {
		finished = true;
		scheduleNotify();
		timerNotify();
		cancelNotify();
	}

	private void scheduleWait() {
		synchronized (scheduleObj) {
			// The loop absorbs spurious wakeups and ignored interrupts; resetting the flag under
			// the lock makes each notify release one pass.
			while (!notifiedSO) {
				try {
					scheduleObj.wait();
				} catch (InterruptedException e) {
				}
			}
			notifiedSO = false;
		}
	}

	private void scheduleNotify() {
		synchronized (scheduleObj) {
			notifiedSO = true;
			scheduleObj.notifyAll();
		}
	}

	private void timerWait() {
		synchronized (timerObj) {
			// An if rather than a loop: a stray wakeup just ends the delay early like a timeout,
			// and an amount of 0 waits until notified.
			if (!notifiedTO) {
				try {
					timerObj.wait(amount);
				} catch (InterruptedException e) {
				}
			}
			notifiedTO = false;
		}
	}

	private void timerNotify() {
		synchronized (timerObj) {
			notifiedTO = true;
			timerObj.notifyAll();
		}
	}

	private void cancelWait() {
		synchronized (cancelObj) {
			while (!notifiedCO) {
				try {
					cancelObj.wait();
				} catch (InterruptedException e) {
				}
			}
			notifiedCO = false;
		}
	}

	private void cancelNotify() {
		synchronized (cancelObj) {
			notifiedCO = true;
			cancelObj.notifyAll();
		}
	}

	private void threadRun() {
		while (!finished) {
			scheduleWait();
			if (finished) {
				return;
			}
			if (canceled) {
				// Reached for a cancel while idle and also after a canceled delay: cancel
				// signalled the schedule wait too, so the continue below loops straight back here.
				cancelNotify();
				continue;
			}
			timerWait();
			if (finished) {
				return;
			}
			if (canceled) {
				continue;
			}
			handler.post(() -> taskInternal());
		}
	}

	private void taskInternal() {
		// Checked again on the main thread because a cancel or finish can land between the post
		// and this run.
		if (canceled || finished) {
			return;
		}
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;
			if (activity.isFinishing() || activity.isDestroyed()) {
				return;
			}
		}
		task();
	}
}
