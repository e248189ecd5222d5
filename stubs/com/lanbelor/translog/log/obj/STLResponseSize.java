/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** Size of a response in bytes. */
public class STLResponseSize {

  private final long bytes;

  public STLResponseSize(long bytes) {
    this.bytes = bytes;
  }

  @Override
  public String toString() {
    return bytes + " bytes";
  }
}
