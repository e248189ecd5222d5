/*
 * Reports the JVM's memory and processor count. Used memory is total minus free, and each figure
 * is truncated to whole MB, so 1.5 MB shows as 1.
 */
package com.lanbelor.xds.handler.xdsi.impl;

/**
 * The memory use of the gateway's process, for the transaction log.
 */
public class SystemInfo {

  public String memInfo() {
    Runtime r = Runtime.getRuntime();
    long mb = 1024 * 1024;
    return "memory used " + (r.totalMemory() - r.freeMemory()) / mb + " MB, free " + r.freeMemory() / mb + " MB, total " + r.totalMemory() / mb
        + " MB, max " + r.maxMemory() / mb + " MB, processors " + r.availableProcessors();
  }
}
