/*
 * Logs the import's status every 5 s from a daemon thread, which does not keep the JVM alive.
 * doStop sets the flag and interrupts the sleep so the thread ends at once, and the check after
 * sleeping prevents a last log.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.translog.log.msg.STL;

/** Writes the progress of an import to the transaction log every few seconds, until it is stopped. */
public class StlThread extends Thread {

  private final STL stl;
  private final String styUID;
  private final StatusInfo.StatusData sdata;
  private volatile boolean stop;

  public StlThread(STL stl, String styUID, StatusInfo.StatusData sdata) {
    this.stl = stl;
    this.styUID = styUID;
    this.sdata = sdata;
    setDaemon(true);
  }

  @Override
  public void run() {
    while (!stop) {
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        return;
      }
      if (!stop)
        stl.info("import of study [" + styUID + "]: " + sdata);
    }
  }

  public void doStop() {
    stop = true;
    interrupt();
  }
}
