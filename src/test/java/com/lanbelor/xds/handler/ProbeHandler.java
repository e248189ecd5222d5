package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.cfg.XdsValuesResolver;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Test handler: puts the XACML policy of the resource "policy" into the transaction cache (as a policy resolver
 * would), and records the transaction cache values named in "read" and the value of the resolver "resolver".
 */
public class ProbeHandler extends XdsHandler {

  public static final Map<String, Object> RECORD = new ConcurrentHashMap<String, Object>();

  @Override
  public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
    try {
      if (handler().getAttrVal("policy") != null)
        try (InputStream in = getClass().getResourceAsStream(handler().getAttrVal("policy"))) {
          DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
          f.setNamespaceAware(true);
          trans.data().storeCachedObject("POLICY:defaultPolicyCacheKey", f.newDocumentBuilder().parse(in).getDocumentElement());
        }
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
      throw new IllegalStateException(e);
    }
    return HandlerTerminationCondition.CONTINUE;
  }
}
