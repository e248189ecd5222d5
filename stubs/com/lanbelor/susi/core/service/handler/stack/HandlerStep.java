/* Stand-in for a step of the host framework's handler stack (com.lanbelor.susi). */
package com.lanbelor.susi.core.service.handler.stack;

public final class HandlerStep {

  private final String name;
  private final boolean requestPhase;

  HandlerStep(String name, boolean requestPhase) {
    this.name = name;
    this.requestPhase = requestPhase;
  }

  public String getName() {
    return name;
  }

  /** true for the steps before and at the dispatch */
  public boolean isRequestPhase() {
    return requestPhase;
  }

  @Override
  public String toString() {
    return name;
  }
}
