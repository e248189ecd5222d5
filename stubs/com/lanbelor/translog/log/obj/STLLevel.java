/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** Log levels in syslog order: the more severe, the smaller the value. */
public enum STLLevel {
  ALERT(1), CRITICAL(2), ERROR(3), WARN(4), NOTICE(5), INFO(6), DEBUG(7), TRACE(8);

  private final int value;

  STLLevel(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }
}
