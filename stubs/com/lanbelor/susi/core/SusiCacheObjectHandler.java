/* Stand-in for the host framework's creator of transaction cache objects (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.core;

/** Creates the object a transaction cache holds under a key when it holds none yet. */
public interface SusiCacheObjectHandler {

  Object getObject4Chache(String key) throws Exception;
}
