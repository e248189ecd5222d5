/* Stand-in for the maker's cache entry of one object (com.lanbelor.cache); written from the callers. */
package com.lanbelor.cache.entry;

/** One object to keep in a cache under one key. */
public class ObjectCacheEntry {

  private final String key;
  private final Object value;

  public ObjectCacheEntry(String key, Object value) {
    this.key = key;
    this.value = value;
  }

  public String key() {
    return key;
  }

  public Object value() {
    return value;
  }
}
