/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

import java.time.Instant;

/** A changeable point in time (milliseconds since the epoch). */
public class STLDate {

  private volatile long value;

  public STLDate(long value) {
    this.value = value;
  }

  public void setValue(long value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return Instant.ofEpochMilli(value).toString();
  }
}
