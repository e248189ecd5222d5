/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** Plain text content. */
public class STLContentString extends STLContent {

  private final String content;

  public STLContentString(String content, String title) {
    super(title);
    this.content = content;
  }

  @Override
  public String text() {
    return String.valueOf(content);
  }
}
