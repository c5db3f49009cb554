package com.braroto.cmf.core.common;

/**
 * Takes ITask instances through submit and is closed by shutdown.
 */
public interface IEngine {

	/**
	 * 提交一个任务
	 * 
	 * @param task
	 */
	public void submit(ITask task);

	/**
	 * 关闭引擎
	 */
	public void shutdown();

}
