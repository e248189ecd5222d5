/* Stand-in for the host framework's per-request transaction (com.lanbelor.susi): the state one run of a
 * handler stack keeps (phase, executed handlers, added callbacks, exceptions). */
package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.handler.callback.ManualHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.stack.HandlerStep;
import com.lanbelor.susi.core.service.handler.stack.SoapReceivingHandlerStack;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SusiTransactionInstanceImpl implements SusiTransactionInstance {

  private final SusiTransactionData data;
  private final SusiTransaction transaction;
  private final STL stl;
  private final SusiService service;
  private HandlerStep actStep = SoapReceivingHandlerStack.REQUEST;
  private SusiHandler actHandler;
  private final Map<Class<?>, SusiHandler> executed = new LinkedHashMap<Class<?>, SusiHandler>();
  private final Map<HandlerStep, Deque<SusiHandlerExecutionCallBack<SusiTransactionInstance>>> callBacks = new HashMap<HandlerStep, Deque<SusiHandlerExecutionCallBack<SusiTransactionInstance>>>();
  private final List<SException> exceptions = new ArrayList<SException>();
  private final List<SException> partialExceptions = new ArrayList<SException>();
  private boolean failed;

  public SusiTransactionInstanceImpl(SusiTransactionData data, SusiTransaction transaction, STL stl, SusiService service) throws SException {
    this.data = data;
    this.transaction = transaction;
    this.stl = stl;
    this.service = service;
    data.storeCachedObject("SusiTransactionInstance", this);
  }

  @Override public STL stl() { return stl; }
  @Override public SusiTransactionData data() { return data; }
  @Override public SusiService service() { return service; }
  public SusiTransaction transaction() { return transaction; }
  @Override public SusiHandler actHandlerExecuted() { return actHandler; }
  public HandlerStep actHandlerStep() { return actStep; }

  public void actHandlerStep(HandlerStep step) {
    this.actStep = step;
  }

  public void actHandlerExecuted(SusiHandler handler, SusiHandlerExecutionCallBack<?> exec) {
    this.actHandler = handler;
    executed.put(exec.getClass(), handler);
  }

  /** The configuration of the handler of this class (or a subclass) that ran in this transaction, or null. */
  public SusiHandler executedHandler(Class<?> execClass) {
    for (Map.Entry<Class<?>, SusiHandler> e : executed.entrySet())
      if (execClass.isAssignableFrom(e.getKey()))
        return e.getValue();
    return null;
  }

  @Override public boolean isRequestPhase() { return actStep.isRequestPhase(); }
  public boolean isResponsePhase() { return !actStep.isRequestPhase(); }

  public String location() {
    return actHandler != null ? actHandler.buildCfgHierarchyInfo() : transaction.buildCfgHierarchyInfo();
  }

  /** Runs the callback in the given step, after the handlers configured there. */
  @SuppressWarnings("unchecked")
  public void addAdditionalCallBack(ManualHandlerExecutionCallBack<? extends SusiTransactionInstance> callBack, HandlerStep step) {
    callBacks.computeIfAbsent(step, s -> new ArrayDeque<SusiHandlerExecutionCallBack<SusiTransactionInstance>>())
        .add((SusiHandlerExecutionCallBack<SusiTransactionInstance>) (Object) callBack);
  }

  public boolean hasAdditionalCallBacks(HandlerStep step) {
    Deque<?> d = callBacks.get(step);
    return d != null && !d.isEmpty();
  }

  public SusiHandlerExecutionCallBack<SusiTransactionInstance> takeAdditionalCallBack(HandlerStep step) {
    return callBacks.get(step).poll();
  }

  public List<SException> exceptions() { return exceptions; }
  public List<SException> partialExceptions() { return partialExceptions; }
  public boolean hasExceptions() { return !exceptions.isEmpty(); }
  public boolean hasPartialExceptions() { return !partialExceptions.isEmpty(); }

  private boolean exceptionsHandled;
  private boolean partialExceptionsHandled;

  /** a failure that does not stop the transaction; it is reported in the response */
  public void addPartialException(SException e) {
    partialExceptions.add(e);
  }

  public void addPartialException(SException e, STL stl) {
    stl.warn("partial failure: " + e.getMessage());
    addPartialException(e);
  }

  /** whether the exceptions are already answered in the response (no error response is made for them) */
  public void exceptionsHandled(boolean handled) { this.exceptionsHandled = handled; }
  public boolean exceptionsHandled() { return exceptionsHandled; }
  public void partialExceptionsHandled(boolean handled) { this.partialExceptionsHandled = handled; }
  public boolean partialExceptionsHandled() { return partialExceptionsHandled; }

  /** the exceptions as the caller may see them (an InternalExternalException shows its external info) */
  public Collection<? extends SException> exceptionsToExternal() { return exceptions; }
  public Collection<? extends SException> partialExceptionsToExternal() { return partialExceptions; }

  /** true when a handler ended the stack with STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE or threw */
  public boolean failed() { return failed || hasExceptions(); }

  public void failed(boolean failed) {
    this.failed = failed;
  }
}
