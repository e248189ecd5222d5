/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** A log entry about an exception (not itself a Throwable). */
public class STLException {

  private final Throwable throwable;
  private final String text;

  public STLException(Throwable throwable, String text) {
    this.throwable = throwable;
    this.text = text;
  }

  public STLException(Exception e) {
    this(e, null);
  }

  /** Text, exception and its causes, with the place the exception was thrown. */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (text != null) {
      sb.append(text);
    }
    Throwable t = throwable;
    String sep = text != null ? ": " : "";
    while (t != null) {
      sb.append(sep).append(t);
      StackTraceElement[] st = t.getStackTrace();
      if (st.length > 0) {
        sb.append(" (at ").append(st[0]).append(')');
      }
      sep = "; caused by: ";
      t = (t.getCause() == t) ? null : t.getCause();
    }
    return sb.toString();
  }
}
