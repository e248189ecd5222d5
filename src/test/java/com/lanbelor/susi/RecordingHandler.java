package com.lanbelor.susi;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.ManualHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.stack.SoapReceivingHandlerStack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test handler: records "key:STEP:phase", then returns the condition of its attribute "result", throws when
 * "throw" is set, and adds a FINALIZE callback when "callback" is set.
 */
public class RecordingHandler extends SusiHandlerExecutionCallBack<SusiTransactionInstance> {

  static final List<String> RECORD = Collections.synchronizedList(new ArrayList<String>());

  @Override
  public HandlerTerminationCondition execute(SusiTransactionInstance trans) throws SException {
    SusiTransactionInstanceImpl t = (SusiTransactionInstanceImpl) trans;
    RECORD.add(handler().getKey() + ":" + t.actHandlerStep() + ":" + (trans.isRequestPhase() ? "rq" : "rsp"));
    if (handler().getAttrValBool("throw", false))
      throw new SException(SExceptionInfo.UnexpectedError, "thrown by test", handler().buildCfgHierarchyInfo());
    if (handler().getAttrValBool("callback", false)) {
      ManualHandlerExecutionCallBack<SusiTransactionInstance> cb = new ManualHandlerExecutionCallBack<SusiTransactionInstance>() {
        @Override
        public HandlerTerminationCondition execute(SusiTransactionInstance tr) {
          RECORD.add("callback:" + ((SusiTransactionInstanceImpl) tr).actHandlerStep());
          return HandlerTerminationCondition.CONTINUE;
        }
      };
      cb.handler(handler());
      t.addAdditionalCallBack(cb, SoapReceivingHandlerStack.FINALIZE);
    }
    return HandlerTerminationCondition.valueOf(handler().getAttrVal("result", "CONTINUE"));
  }
}
