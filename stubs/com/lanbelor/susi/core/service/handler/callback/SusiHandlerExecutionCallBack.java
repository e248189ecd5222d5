/* Stand-in for the host framework's handler base (com.lanbelor.susi): what a handler stack runs. */
package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public abstract class SusiHandlerExecutionCallBack<T extends SusiTransactionInstance> {

  private SusiHandler handler;

  public abstract HandlerTerminationCondition execute(T trans) throws SException;

  /** Called once after the handler's configuration is set. */
  public void classLoaded() throws CodeSystemException {
  }

  public void handler(SusiHandler handler) {
    this.handler = handler;
  }

  public SusiHandler handler() {
    return handler;
  }

  public String getName() {
    return getClass().getSimpleName() + (handler != null ? "(" + handler.getKey() + ")" : "");
  }
}
