/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** Action a log belongs to. */
public enum STLAction {
  Action_StartService
}
