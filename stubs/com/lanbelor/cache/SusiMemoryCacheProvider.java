/* Stand-in for the maker's cache provider configuration object (com.lanbelor.cache); written from the callers. */
package com.lanbelor.cache;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory cache, created from the configuration:
 * {@code <object key="metadataCache" class="com.lanbelor.cache.SusiMemoryCacheProvider">}
 * with optional configuration items as children, e.g. {@code <wse key="XdsWse" url="..."/>}.
 */
public class SusiMemoryCacheProvider extends CodeObject implements SusiBaseCacheProvider {

  private final Map<String, Object> entries = Collections.synchronizedMap(new HashMap<String, Object>());

  @Override
  public Map<String, Object> entries() {
    return entries;
  }
}
