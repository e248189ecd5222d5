/* Stand-in for the maker's cache provider configuration object (com.lanbelor.cache); written from the callers. */
package com.lanbelor.cache;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache, created from the configuration:
 * {@code <object key="metadataCache" class="com.lanbelor.cache.SusiMemoryCacheProvider">}
 * with optional configuration items as children, e.g. {@code <wse key="XdsWse" url="..."/>}. Providers with the same
 * {@code cacheName} attribute share one cache (e.g. one configured under each handler of a worklist).
 */
public class SusiMemoryCacheProvider extends CodeObject implements SusiBaseCacheProvider {

  private static final Map<String, Map<String, Object>> NAMED = new ConcurrentHashMap<String, Map<String, Object>>();

  private final Map<String, Object> entries = newCache();

  private static Map<String, Object> newCache() {
    return Collections.synchronizedMap(new HashMap<String, Object>());
  }

  @Override
  public Map<String, Object> entries() {
    String name = getAttrVal("cacheName");
    return name == null ? entries : NAMED.computeIfAbsent(name, n -> newCache());
  }
}
