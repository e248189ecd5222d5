/* Stand-in for the host framework's callback that a handler adds to a later step (com.lanbelor.susi). */
package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public abstract class ManualHandlerExecutionCallBack<T extends SusiTransactionInstance> extends SusiHandlerExecutionCallBack<T> {

  private Object object;

  /** the object the callback works for; a handler configuration also becomes the callback's handler() */
  public void object(Object object) {
    this.object = object;
    if (object instanceof SusiHandler)
      handler((SusiHandler) object);
  }

  public Object object() {
    return object;
  }
}
