/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** A titled block of content for the transaction log; the text is only built when it is written. */
public abstract class STLContent {

  private final String title;

  protected STLContent(String title) {
    this.title = title;
  }

  public String title() {
    return title;
  }

  /** The content as text. */
  public abstract String text();

  @Override
  public String toString() {
    return title + ": " + text();
  }
}
