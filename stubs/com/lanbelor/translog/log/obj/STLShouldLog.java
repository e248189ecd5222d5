/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** Answers whether the detail levels are written, so callers can skip building expensive messages. */
public class STLShouldLog {

  private final STLLevel threshold;

  public STLShouldLog(STLLevel threshold) {
    this.threshold = threshold;
  }

  public boolean debug() {
    return STLLevel.DEBUG.value() <= threshold.value();
  }

  public boolean trace() {
    return STLLevel.TRACE.value() <= threshold.value();
  }

  /** Whether content blocks (messages, XML) are written at debug level. */
  public boolean debugContent() {
    return debug();
  }
}
