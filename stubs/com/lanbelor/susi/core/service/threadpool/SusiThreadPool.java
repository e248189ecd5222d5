/* Stand-in for the host framework's configured thread pool (com.lanbelor.susi), e.g.
 * <object key="XcaThreadPool" class="com.lanbelor.susi.core.service.threadpool.SusiThreadPool"/>; written from the callers. */
package com.lanbelor.susi.core.service.threadpool;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A pool of daemon threads shared by the handlers that look it up by its key. */
public class SusiThreadPool extends CodeObject {

  private ExecutorService pool;

  public synchronized ExecutorService getPool() {
    if (pool == null)
      pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, String.valueOf(getKey()));
        t.setDaemon(true);
        return t;
      });
    return pool;
  }
}
