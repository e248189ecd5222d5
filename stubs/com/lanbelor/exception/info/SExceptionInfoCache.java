/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the cache processing. */
public final class SExceptionInfoCache {

  public static final SExceptionInfo NotNullAbleCacheEntryNotFoundWithKey = error("CACHE-9501", "A cache entry that must not be null was not found for the key.");

  private SExceptionInfoCache() {
  }
}
