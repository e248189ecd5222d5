/* Stand-in for the host framework's handler result (com.lanbelor.susi): whether the handler stack goes on. */
package com.lanbelor.susi.core.service.handler;

public enum HandlerTerminationCondition {
  /** the next handler runs */
  CONTINUE,
  /** the stack stops; the response as it is goes back, FINALIZE does not run */
  STOP_TRANSACTION,
  /** the stack jumps to its FINALIZE step */
  STOP_TRANSACTION_EXCUTE_FINALIZE,
  /** the stack jumps to its FINALIZE step and the transaction counts as failed */
  STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE
}
