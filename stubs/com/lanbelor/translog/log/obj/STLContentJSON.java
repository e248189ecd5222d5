/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** JSON content; the JSON object renders itself with toString(). */
public class STLContentJSON extends STLContent {

  private final Object json;

  public STLContentJSON(Object json, String title) {
    super(title);
    this.json = json;
  }

  @Override
  public String text() {
    return String.valueOf(json);
  }
}
