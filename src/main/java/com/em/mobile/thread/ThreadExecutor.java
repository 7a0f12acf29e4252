/*
 * Wraps an ExecutorService built with a thread factory that names threads, sets their priority and
 * logs uncaught exceptions. The constructor picks a fixed pool of one or two threads, or a cached
 * pool for any other size. Task methods pass work to that service and log any exception thrown on
 * submission; the Future-returning ones then return null. The lifecycle methods forward to the
 * service, so after shutdown later submissions are rejected and only logged.
 */
package com.em.mobile.thread;

import android.util.Log;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadExecutor {
	
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * 线程工厂
	 *
	 */
	public class JJThreadFactory implements ThreadFactory
	{
		private String mPrefix = "JJExecutorThread";
		private AtomicInteger mCount ;
		
		/**
		 * The counter starts at 1, so threads are named prefix[1], prefix[2] and so on.
		 */
		JJThreadFactory(String paramString){
			this.mCount = new AtomicInteger(1);
			this.mPrefix = paramString ;
		}
		@Override
		public Thread newThread(final Runnable paramRunnable) {
			Thread localThread = new Thread(paramRunnable,this.mPrefix + "[" + this.mCount.getAndIncrement() + "]");
			//为线程设置未捕获异常的处理器，只记录日志
			localThread.setUncaughtExceptionHandler(new java.lang.Thread.UncaughtExceptionHandler(){
				public void uncaughtException(Thread t, Throwable e) {
					Log.e(TAG, mPrefix + "exception:"+ e.getMessage());
				}
			});
			// A ThreadRunnable supplies its own priority; anything else gets priority 5, the
			// normal Java thread priority.
			if (paramRunnable instanceof ThreadRunnable)
			{
				localThread.setPriority(((ThreadRunnable)paramRunnable).getPriority());
			}
			else
			{
				localThread.setPriority(5);
			}
			return localThread;

		}
		
	}
	
	
	private JJThreadFactory mThreadFactory = null;
	private ExecutorService mExecutor=null;
	
	ThreadExecutor(String paramString, int paramInt)
	{
		// A null name falls back to the default prefix.
		paramString = (paramString == null) ? "JJExecutorThread" : paramString;
		this.mThreadFactory = new JJThreadFactory(paramString);
		// Only 1 or 2 gives a fixed pool; 0, negatives such as -1 from the cache factory, and 3 or
		// more give a cached pool that grows as needed.
		if ((paramInt > 0) && (3 > paramInt)) this.mExecutor = Executors.newFixedThreadPool(paramInt, this.mThreadFactory);
		else this.mExecutor = Executors.newCachedThreadPool(this.mThreadFactory);
	}
	
	/**
	 * Submit 函数  线程执行工作的核心函数 
	 * **/
	public void submit(final Runnable paramRunnable){

		try
		{
			// The returned Future is dropped, so any exception thrown by the task is never seen.
			this.mExecutor.submit(paramRunnable);
			return;
		}
		catch (Exception localException)
		{
			Log.e(TAG, localException.getMessage(), localException);
		} 
	}

	public ExecutorService getmExecutor() {
		return mExecutor;
	}
	
	/**
	 * True once shutdown or shutdownNow has run, even while queued tasks are still finishing.
	 */
	boolean isShutDown(){
		return mExecutor.isShutdown();
	}
	
	boolean isTermainated(){
		return mExecutor.isTerminated();
	}
	
	void shutdown(){
		mExecutor.shutdown();
	}
	/**
	 * 马上关闭线程
	 */
	List<Runnable> shutdownNow(){
		return mExecutor.shutdownNow();
	}
	
	boolean awaitTermination(long paramLong,TimeUnit paramTimeUnit) throws InterruptedException{
		return mExecutor.awaitTermination(paramLong, paramTimeUnit);
	}
	
	/**
	 * Returns null instead of throwing when submission fails, so callers must check the Future.
	 */
	public Future<?> executeOnBackgroundThread( final Runnable paramRunnable){
		try
		{
			return this.mExecutor.submit(paramRunnable);
		}
		catch (Exception localException)
		{
			Log.e(TAG, localException.getMessage(), localException);
		}
		return null;
	}

	/**
	 * Uses execute, so exceptions thrown by the task reach the thread's uncaught handler and are
	 * logged.
	 */
	public  void runOnBackgroundThread( final Runnable paramRunnable){
		try
		{
			this.mExecutor.execute(paramRunnable);
			return;
		}
		catch (Exception localException)
		{
			Log.e(TAG, localException.getMessage(), localException);
		}
	
	}
	
	/**
	 * The Future yields paramT once the runnable completes normally.
	 */
	public <T> Future<T> executeOnBackgroundThread(final Runnable paramRunnable, T paramT)
	{
		try
		{
			Future<T> localFuture = this.mExecutor.submit(paramRunnable, paramT);
			return localFuture;
		}
		catch (Exception localException)
		{
			Log.e(TAG, localException.getMessage(), localException);
		}
		return null;
	}
	
	

	

	public <T> Future<T> executeOnBackgroundThread(Callable<T> paramCallable) {
		try
		{
			Future<T> localFuture = this.mExecutor.submit(paramCallable);
			return localFuture;
		}
		catch (Exception localException)
		{
			Log.e(TAG, localException.getMessage(), localException);
		}
		return null;
	}
	
	


}
