/*
 * Copies values out of a running transaction into a static map, so a test can check what earlier
 * handlers stored. The "read" attribute lists comma-separated transaction cache keys, each stored
 * as a string under its own key. The "resolver" attribute names a values resolver, whose result is
 * stored under "resolver".
 */
package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.cfg.XdsValuesResolver;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test handler: records the transaction cache values named in "read" and the value of the resolver "resolver".
 */
public class ProbeHandler extends XdsHandler {

  /**
   * The map is static so a test can read what the handler wrote during a request; a concurrent map
   * is used because that write may happen on another thread. Entries are never removed here; later
   * requests overwrite them.
   */
  public static final Map<String, Object> RECORD = new ConcurrentHashMap<String, Object>();

  @Override
  public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
    try {
      // String.valueOf turns a missing cache value into "null", since ConcurrentHashMap rejects
      // null values.
      if (handler().getAttrVal("read") != null)
        for (String key : handler().getAttrVal("read").split(","))
          RECORD.put(key, String.valueOf(trans.data().getCachedObject(key)));
      if (handler().getAttrVal("resolver") != null) {
        XdsValuesResolver r = handler().filter().resolveHierarchical(handler().getAttrVal("resolver"));
        RECORD.put("resolver", String.valueOf(r.resolveValue(trans.data(), trans, trans.stl())));
      }
    } catch (SException e) {
      throw e;
    } catch (Exception e) {
      // Other exceptions are wrapped unchecked, so execute declares only SException.
      throw new IllegalStateException(e);
    }
    return HandlerTerminationCondition.CONTINUE;
  }
}
