/* Stand-in for the maker's parallel task (com.lanbelor.generalpurpose.utils.thread); written from the callers. */
package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.generalpurpose.stl.STLGenUtils;

/**
 * One task of a MultiRunnableContainer: exec(input) runs on a pool thread; its result or the Throwable it threw is
 * kept for the caller.
 *
 * @param <I> the input
 * @param <R> the result
 */
public abstract class BaseMultiRunnable<I, R> implements Runnable {

  private final String thName;
  private final I input;
  private final STLGenUtils log;
  private volatile R rsp;
  private volatile Throwable error;

  /**
   * @param log the thread's logger
   */
  public BaseMultiRunnable(String threadName, I input, STLGenUtils log) {
    this.thName = threadName;
    this.input = input;
    this.log = log;
  }

  public abstract R exec(I input) throws Throwable;

  @Override
  public void run() {
    try {
      rsp = exec(input);
    } catch (Throwable t) {
      error = t;
      if (log != null)
        log.warn("thread " + thName + " failed", t);
    }
  }

  public String getThName() {
    return thName;
  }

  /** the result of exec, null when it threw */
  public R getRsp() {
    return rsp;
  }

  /** what exec threw, or null */
  public Throwable getError() {
    return error;
  }
}
