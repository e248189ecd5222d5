/* Stand-in for the host framework's transaction of a service (com.lanbelor.susi): the service's handler stack. */
package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.handler.stack.SoapReceivingHandlerStack;

public class SusiTransaction {

  private final SusiService service;

  public SusiTransaction(SusiService service) {
    this.service = service;
  }

  public SoapReceivingHandlerStack handlerStack() {
    return service.handlerStack();
  }

  public String buildCfgHierarchyInfo() {
    return service.buildCfgHierarchyInfo();
  }
}
