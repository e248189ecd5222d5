/* Stand-in for the host framework's transaction data (com.lanbelor.susi): the per-request object cache and
 * the HTTP request and response. */
package com.lanbelor.susi.core.service.transaction;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SusiTransactionDataImpl implements SusiTransactionData {

  private final Map<String, Object> cache = new HashMap<String, Object>();
  private HttpServletRequest httpRq;
  private HttpServletResponse httpRsp;

  public SusiTransactionDataImpl(HttpServletRequest httpRq, HttpServletResponse httpRsp) {
    this.httpRq = httpRq;
    this.httpRsp = httpRsp;
  }

  @Override
  public Object getCachedObject(String key) {
    return cache.get(key);
  }

  @Override
  public void storeCachedObject(String key, Object value) {
    cache.put(key, value);
  }

  @Override
  public void removeCachedObject(String key) {
    cache.remove(key);
  }

  @Override
  public Map<String, Object> cachedObjects() {
    return cache;
  }

  public HttpServletRequest httpRq() {
    return httpRq;
  }

  public HttpServletResponse httpRsp() {
    return httpRsp;
  }

  public void httpRsp(HttpServletResponse httpRsp) {
    this.httpRsp = httpRsp;
  }
}
