package com.em.mobile.thread;

public class ThreadExecutorFactory {
	
	private static ThreadExecutor _CacheExecutor;
	/**
	 * _CacheExecutor 缓存线程池
	 * */
	public static ThreadExecutor getCacheExecutor(){
		// The pool is rebuilt once it has been shut down. A pool that is shut down but still
		// draining keeps finishing its queued tasks while the new pool takes new ones.
		if(_CacheExecutor == null || _CacheExecutor.isShutDown()){
			synchronized (ThreadExecutorFactory.class) {
			 if(_CacheExecutor == null || _CacheExecutor.isShutDown()){
			  _CacheExecutor = new ThreadExecutor("CacheExecutor",-1);
			 }
			}
		}
		
		return _CacheExecutor;
	}
	 
	/**
	 * 关闭线程池
	 * 
	 */
	public static void shutDownAllExecutor(){
		// Stops new tasks but lets queued ones finish.
		if(_CacheExecutor!= null && !_CacheExecutor.isTermainated()){
			_CacheExecutor.shutdown();
		}
	} 
	 
	
	 

}
