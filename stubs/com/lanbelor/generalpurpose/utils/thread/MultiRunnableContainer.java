/* Stand-in for the maker's parallel task runner (com.lanbelor.generalpurpose.utils.thread); written from the callers. */
package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

/** Runs the added tasks on a pool, at most maxThreads of them at once, and waits for all of them. */
public class MultiRunnableContainer<I, R> {

  private static final ExecutorService SHARED = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "MultiRunnableContainer");
    t.setDaemon(true);
    return t;
  });

  private final String name;
  private final int maxThreads;
  private final STL stl;
  private final ExecutorService pool;
  private final List<BaseMultiRunnable<I, R>> runnables = new ArrayList<BaseMultiRunnable<I, R>>();

  public MultiRunnableContainer(String name, int maxThreads, STL stl, ExecutorService pool) {
    this.name = name;
    this.maxThreads = Math.max(1, maxThreads);
    this.stl = stl;
    this.pool = pool;
  }

  /** on a pool of its own, at most maxThreads tasks at once */
  public MultiRunnableContainer(int maxThreads, STL stl) {
    this("MultiRunnableContainer", maxThreads, stl, SHARED);
  }

  public void add(BaseMultiRunnable<I, R> runnable) {
    runnables.add(runnable);
  }

  /** Runs every task and returns when all have ended; a task's own failure is kept in it (getError). */
  public void waitForAll() throws InterruptedException, ExecutionException {
    stl.debug(name + ": run " + runnables.size() + " tasks, at most " + maxThreads + " at once");
    Semaphore slots = new Semaphore(maxThreads);
    List<Future<?>> futures = new ArrayList<Future<?>>();
    for (BaseMultiRunnable<I, R> r : runnables) {
      slots.acquire();
      try {
        futures.add(pool.submit(() -> {
          try {
            r.run();
          } finally {
            slots.release();
          }
        }));
      } catch (RuntimeException e) {
        slots.release();
        throw e;
      }
    }
    for (Future<?> f : futures)
      f.get();
  }

  /** the tasks in the order they were added */
  public Iterator<BaseMultiRunnable<I, R>> iterator() {
    return runnables.iterator();
  }
}
