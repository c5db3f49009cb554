/*
 * Runs a subclass's background work on the calling thread at the configured priority, skips it if
 * already cancelled, logs exceptions, and moves status from pending to running to finished.
 */
package com.braroto.cmf.core.common;

import android.os.Process;

import com.braroto.cmf.utils.Logger;

/**
 * 静默任务，不关心执行结果
 * 
 */
public abstract class SilentTask implements ITask {
	private static final String TAG = "SilentTask";

	protected volatile boolean mCanceled = false;
	protected int mStatus = Status.PENDING;

	// 线程优先级 (< 0 are higher priority, > 0 are lower priority)
	protected volatile int mThreadPriority = Process.THREAD_PRIORITY_BACKGROUND;

	public void run() {
		// Applies to whichever thread calls run, so setThreadPriority must come first.
		Process.setThreadPriority(mThreadPriority);
		mStatus = Status.RUNNING;
		// Cancelling after this check does not stop runInBackground.
		if (!mCanceled) { // 未被取消
			try {
				runInBackground();
			} catch (Exception e) {
				Logger.e(TAG, "run", e);
			}
		}
		// Reached even when cancelled or after a logged exception.
		mStatus = Status.FINISHED;
	}

	public abstract void runInBackground();

	@Override
	public int getStatus() {
		return mStatus;
	}

	@Override
	public boolean isCanceled() {
		return mCanceled;
	}

	@Override
	public final void cancel() {
		this.mCanceled = true;
	}

	@Override
	public void setThreadPriority(int priority) {
		this.mThreadPriority = priority;
	}

}
