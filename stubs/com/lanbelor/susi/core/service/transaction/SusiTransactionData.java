/* Stand-in for the host framework's transaction data (com.lanbelor.susi): the per-request object cache. */
package com.lanbelor.susi.core.service.transaction;

import java.util.Map;

public interface SusiTransactionData {

  Object getCachedObject(String key);

  void storeCachedObject(String key, Object value);

  Map<String, Object> cachedObjects();
}
