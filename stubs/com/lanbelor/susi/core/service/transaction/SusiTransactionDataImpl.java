/* Stand-in for the host framework's transaction data (com.lanbelor.susi): the per-request object cache and
 * the HTTP request and response. */
package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.susi.core.SusiCacheObjectHandler;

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

  /** the object under the key; where there is none, the one the handler makes for the key, stored first */
  public Object getCachedObject(String key, SusiCacheObjectHandler handler) throws Exception {
    Object o = cache.get(key);
    if (o == null) {
      o = handler.getObject4Chache(key);
      cache.put(key, o);
    }
    return o;
  }

  @Override
  public void storeCachedObject(String key, Object value) {
    cache.put(key, value);
  }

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

  /** the request: the caller's address and the URL asked for (with its query) */
  public com.lanbelor.translog.soap.contents.STLHttpRqContent httpRqContent() {
    String q = httpRq.getQueryString();
    return new com.lanbelor.translog.soap.contents.STLHttpRqContent(httpRq.getRemoteAddr(), httpRq.getRemoteHost(),
        httpRq.getRequestURL() + (q != null ? "?" + q : ""));
  }

  /** the part of the request path after the service's path (e.g. a destination AE title), or null */
  public String contextExt() {
    String p = httpRq.getPathInfo();
    return p == null || p.length() < 2 ? null : p.substring(1);
  }

  public HttpServletResponse httpRsp() {
    return httpRsp;
  }

  public void httpRsp(HttpServletResponse httpRsp) {
    this.httpRsp = httpRsp;
  }
}
