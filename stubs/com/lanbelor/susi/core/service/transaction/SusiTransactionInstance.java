/* Stand-in for the host framework's per-request transaction (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.translog.log.msg.STL;

public interface SusiTransactionInstance {

  STL stl();

  SusiTransactionData data();

  SusiService service();

  SusiHandler actHandlerExecuted();

  boolean isRequestPhase();
}
