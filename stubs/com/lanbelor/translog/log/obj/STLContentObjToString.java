/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** Content given by the toString() of an object. */
public class STLContentObjToString extends STLContent {

  private final Object obj;

  public STLContentObjToString(Object obj, String title) {
    super(title);
    this.obj = obj;
  }

  @Override
  public String text() {
    return String.valueOf(obj);
  }
}
