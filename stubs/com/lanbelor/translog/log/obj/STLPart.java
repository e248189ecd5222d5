/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** A named section of a transaction log, opened by STL.startPart and closed by STL.stopActPart. */
public class STLPart {

  private final Object ident;
  private final long start = System.currentTimeMillis();

  public STLPart(Object ident) {
    this.ident = ident;
  }

  public Object getIdent() {
    return ident;
  }

  /** Milliseconds since the part was started. */
  public long elapsed() {
    return System.currentTimeMillis() - start;
  }

  @Override
  public String toString() {
    return String.valueOf(ident);
  }
}
