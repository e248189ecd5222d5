/* Stand-in for the host framework's callback that a handler adds to a later step (com.lanbelor.susi). */
package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public abstract class ManualHandlerExecutionCallBack<T extends SusiTransactionInstance> extends SusiHandlerExecutionCallBack<T> {

  /** the object the callback works for; a handler configuration also becomes the callback's handler() */
  public void object(Object object) {
    if (object instanceof SusiHandler)
      handler((SusiHandler) object);
  }
}
