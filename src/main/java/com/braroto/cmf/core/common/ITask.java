package com.braroto.cmf.core.common;

public interface ITask extends Runnable {
	/**
	 * getStatus returns one of these values, which advance PENDING, RUNNING, FINISHED.
	 */
	interface Status {
		int PENDING = 1;
		int RUNNING = 2;
		int FINISHED = 3;
	}

	/**
	 * 取消
	 */
	public void cancel();

	/**
	 * 执行线程
	 */
	public void run();

	/**
	 * 获取执行状态
	 * 
	 * @return
	 * @see Status
	 */
	public int getStatus();

	/**
	 * 是否取消
	 * 
	 * @return true if cancelled
	 */
	public boolean isCanceled();

	/**
	 * 设置线程执行优先级
	 */
	public void setThreadPriority(int priority);
}
