package com.em.mobile.util;

import com.em.mobile.thread.ThreadExecutorFactory;

/**
 * Runs tasks on the shared cache executor of ThreadExecutorFactory.
 */
public class ThreadPoolManager {

	private static ThreadPoolManager instance = new ThreadPoolManager();

	private ThreadPoolManager() {
	}

	public static ThreadPoolManager getInstance() {
		return instance;
	}

	public void addTask(Runnable task) {
		ThreadExecutorFactory.getCacheExecutor().submit(task);
	}
}
