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
  private final Object log;
  private volatile R rsp;
  private volatile Throwable error;

  /**
   * @param log the thread's logger: an STLGenUtils (the transaction logger is one) or any STL; Object, so that callers
   *          holding either type compile
   */
  public BaseMultiRunnable(String threadName, I input, Object log) {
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
      if (log instanceof STLGenUtils)
        ((STLGenUtils) log).warn("thread " + thName + " failed", t);
      else if (log instanceof com.lanbelor.translog.log.msg.STL)
        ((com.lanbelor.translog.log.msg.STL) log).warn("thread " + thName + " failed", t);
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
