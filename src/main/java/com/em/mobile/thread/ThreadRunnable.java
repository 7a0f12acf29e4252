/*
 * Runnable base class carrying a thread priority, default 5, with constructor values clamped to
 * 1–10: 0 becomes 1, 15 becomes 10.
 */
package com.em.mobile.thread;

public abstract class ThreadRunnable
  implements Runnable
{
  private int priority = 5;

  public int getPriority()
  {
    return this.priority;
  }
  public void executeOnMainThread(){}

  public abstract void run();

  public ThreadRunnable(){}

  public ThreadRunnable(int paramInt)
  {
    int i = paramInt;
    if (paramInt < 1)
      i = 1;
    if (i > 10)
      i = 10;
    this.priority = i;
  }
}
