/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

/** Names the running instance of an actor (e.g. one service). */
public class STLActorInstance {

  private final String name;

  public STLActorInstance(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
