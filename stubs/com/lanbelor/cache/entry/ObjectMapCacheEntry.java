/* Stand-in for the maker's cache entry of a value map (com.lanbelor.cache); written from the callers. */
package com.lanbelor.cache.entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map of values, stored in a cache under each of its index keys. */
public class ObjectMapCacheEntry {

  private final List<String> indexKeys;
  private final Map<String, Object> values;

  public ObjectMapCacheEntry(List<String> indexKeys, Map<String, Object> values) {
    this.indexKeys = Collections.unmodifiableList(new ArrayList<String>(indexKeys));
    this.values = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(values));
  }

  public List<String> indexKeys() {
    return indexKeys;
  }

  public Map<String, Object> values() {
    return values;
  }

  @Override
  public String toString() {
    return "ObjectMapCacheEntry" + indexKeys + values;
  }
}
