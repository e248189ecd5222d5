/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** Device (product) that writes the log. */
public enum STLDevice {
  SpiritHealthServiceBus
}
