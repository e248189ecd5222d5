/* Stand-in for the maker's access to a cache of single objects (com.lanbelor.cache); written from the callers. */
package com.lanbelor.cache.access;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.entry.ObjectCacheEntry;
import com.lanbelor.translog.log.msg.STL;

/** Reads, adds and removes objects in the cache of a provider, by key. */
public class ObjectCacheAccess {

  private final STL stl;
  private final SusiBaseCacheProvider provider;

  public ObjectCacheAccess(STL stl, SusiBaseCacheProvider provider) {
    if (provider == null)
      throw new IllegalArgumentException("cache provider is null");
    this.stl = stl;
    this.provider = provider;
  }

  /** The object stored under the key, or null. */
  public Object get(String key) {
    return key != null ? provider.entries().get(key) : null;
  }

  /** Stores the entry's object under its key, replacing what was stored there. */
  public void add(ObjectCacheEntry entry) {
    provider.entries().put(entry.key(), entry.value());
    stl.trace("cache add " + entry.key());
  }

  public void remove(String key) {
    provider.entries().remove(key);
  }

  public void clear() {
    provider.entries().clear();
  }
}
