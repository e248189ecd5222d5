/* Stand-in for the host framework's handler configuration (com.lanbelor.susi): a <handler> element that
 * names the execution class, created once and initialised with classLoaded(). */
package com.lanbelor.susi.core.service.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

public class SusiHandler extends CodeObject {

  private SusiHandlerExecutionCallBack<SusiTransactionInstance> singleton;

  public String executionClass() {
    return getAttrVal("class");
  }

  /** The step of the handler stack the handler runs in (request, dispatch, response, finalize). */
  public String step() {
    return getAttrVal("step", "request");
  }

  /** A new, initialised instance of the execution class. */
  public Object loadExecutionClass() throws CodeSystemException {
    Object o;
    try {
      o = Class.forName(executionClass()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new CodeSystemException("unable to load handler class '" + executionClass() + "' at " + buildCfgHierarchyInfo(), e);
    }
    if (o instanceof SusiHandlerExecutionCallBack) {
      ((SusiHandlerExecutionCallBack<?>) o).handler(this);
      ((SusiHandlerExecutionCallBack<?>) o).classLoaded();
    }
    return o;
  }

  @SuppressWarnings("unchecked")
  public SusiHandlerExecutionCallBack<SusiTransactionInstance> getSingletonExecutionClass() throws CodeSystemException {
    if (singleton == null)
      singleton = (SusiHandlerExecutionCallBack<SusiTransactionInstance>) loadExecutionClass();
    return singleton;
  }

  @Override
  public void afterInitCS() throws CodeSystemException {
    getSingletonExecutionClass();
  }
}
