/* Stand-in for the host framework's callback that a handler adds to a later step (com.lanbelor.susi). */
package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public abstract class ManualHandlerExecutionCallBack<T extends SusiTransactionInstance> extends SusiHandlerExecutionCallBack<T> {

  private Object object;

  public void object(Object object) {
    this.object = object;
  }

  public Object object() {
    return object;
  }
}
