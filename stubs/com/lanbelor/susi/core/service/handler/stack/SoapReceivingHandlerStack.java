/* Stand-in for the host framework's handler stack (com.lanbelor.susi): runs the configured handlers of a
 * service step by step (REQUEST, DISPATCH, RESPONSE, FINALIZE) and follows their termination conditions. */
package com.lanbelor.susi.core.service.handler.stack;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapReceivingHandlerStack {

  public static final HandlerStep REQUEST = new HandlerStep("REQUEST", true);
  public static final HandlerStep DISPATCH = new HandlerStep("DISPATCH", true);
  public static final HandlerStep RESPONSE = new HandlerStep("RESPONSE", false);
  public static final HandlerStep FINALIZE = new HandlerStep("FINALIZE", false);

  private static final HandlerStep[] STEPS = { REQUEST, DISPATCH, RESPONSE, FINALIZE };

  private final Map<HandlerStep, List<SusiHandler>> handlers = new LinkedHashMap<HandlerStep, List<SusiHandler>>();
  private final HandlerTerminationCondition errorTerminationCondition;

  /** The stack of the <handler> children of a service, each in the step its "step" attribute names. */
  public SoapReceivingHandlerStack(CodeObject service) throws CodeSystemException {
    for (HandlerStep s : STEPS)
      handlers.put(s, new ArrayList<SusiHandler>());
    for (CodeObject c : service.getChilds()) {
      if (c instanceof SusiHandler && c.isActive()) {
        HandlerStep s = stepForName(((SusiHandler) c).step());
        if (s == null)
          throw new CodeSystemException("unknown handler step '" + ((SusiHandler) c).step() + "' at " + c.buildCfgHierarchyInfo());
        handlers.get(s).add((SusiHandler) c);
      }
    }
    errorTerminationCondition = HandlerTerminationCondition.valueOf(
        service.getAttrVal("errorTerminationCondition", HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE.name()));
  }

  public HandlerStep stepForName(String name) {
    for (HandlerStep s : STEPS)
      if (s.getName().equalsIgnoreCase(name))
        return s;
    return null;
  }

  /** What the stack does after a handler threw. */
  public HandlerTerminationCondition errorTerminationCondition() {
    return errorTerminationCondition;
  }

  /**
   * Runs the steps in order. A handler's SException is kept in the transaction's exceptions and the stack
   * goes on as errorTerminationCondition() says. STOP_TRANSACTION ends the run at once; the two FINALIZE
   * conditions jump to FINALIZE, whose handlers and added callbacks always run to the end.
   */
  public void run(SusiTransactionInstanceImpl trans) {
    for (HandlerStep step : STEPS) {
      if (step == FINALIZE)
        break;
      HandlerTerminationCondition c = runStep(trans, step);
      if (c == HandlerTerminationCondition.STOP_TRANSACTION)
        return;
      if (c != HandlerTerminationCondition.CONTINUE)
        break;
    }
    runStep(trans, FINALIZE);
  }

  private HandlerTerminationCondition runStep(SusiTransactionInstanceImpl trans, HandlerStep step) {
    trans.actHandlerStep(step);
    List<SusiHandler> cfgs = handlers.get(step);
    // the handlers of the step, then the callbacks that handlers added to it (also while it runs)
    for (int i = 0; i < cfgs.size() || trans.hasAdditionalCallBacks(step); i++) {
      SusiHandler cfg;
      SusiHandlerExecutionCallBack<SusiTransactionInstance> cb = null;
      if (i < cfgs.size()) {
        cfg = cfgs.get(i);
      } else {
        cb = trans.takeAdditionalCallBack(step);
        cfg = cb.handler();
      }
      HandlerTerminationCondition c;
      try {
        if (cb == null)
          cb = cfg.getSingletonExecutionClass();
        trans.actHandlerExecuted(cfg, cb);
        trans.stl().debug("execute " + step + " handler " + cb.getName());
        c = cb.execute(trans);
        if (c == null)
          c = HandlerTerminationCondition.CONTINUE;
      } catch (SException e) {
        trans.stl().warn("handler " + (cfg != null ? cfg.buildCfgHierarchyInfo() : cb.getName()) + " failed: " + e.getMessage());
        trans.exceptions().add(e);
        c = errorTerminationCondition;
      } catch (CodeSystemException | RuntimeException e) {
        trans.stl().error("handler " + (cfg != null ? cfg.buildCfgHierarchyInfo() : "callback") + " failed", e);
        trans.exceptions().add(new SException(SExceptionInfo.UnexpectedError, e.toString(), cfg != null ? cfg.buildCfgHierarchyInfo() : step.getName(), e));
        c = errorTerminationCondition;
      }
      if (c == HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE)
        trans.failed(true);
      if (step == FINALIZE)
        continue;
      if (c != HandlerTerminationCondition.CONTINUE)
        return c;
    }
    return HandlerTerminationCondition.CONTINUE;
  }
}
