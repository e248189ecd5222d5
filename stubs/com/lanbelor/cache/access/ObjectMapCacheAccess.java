/* Stand-in for the maker's access to a cache of value maps (com.lanbelor.cache); written from the callers. */
package com.lanbelor.cache.access;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.entry.ObjectMapCacheEntry;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** Reads and adds value maps (ObjectMapCacheEntry) in the cache of a provider, by any of their index keys. */
public class ObjectMapCacheAccess {

  private final SusiBaseCacheProvider provider;
  private final AtomicLong hits = new AtomicLong();
  private final AtomicLong misses = new AtomicLong();
  private final AtomicLong added = new AtomicLong();

  public ObjectMapCacheAccess(SusiBaseCacheProvider provider) {
    if (provider == null)
      throw new IllegalArgumentException("cache provider is null");
    this.provider = provider;
  }

  public SusiBaseCacheProvider cacheProvider() {
    return provider;
  }

  /** The value map (unmodifiable) stored under the key, or null. */
  public Object get(String key) {
    Object o = key != null ? provider.entries().get(key) : null;
    (o != null ? hits : misses).incrementAndGet();
    return o;
  }

  /** the entry of the key; a missing one is an exception */
  public Object getNN(String key) throws SException {
    Object o = get(key);
    if (o == null)
      throw new SException(SExceptionInfoXDS.CacheProvIsNullUnableToGetMetadataFromCache, "no cache entry " + key, String.valueOf(provider));
    return o;
  }

  /** Stores each entry's values under each of its (non null) index keys, replacing what was stored there. */
  public void add(List<ObjectMapCacheEntry> entries) {
    Map<String, Object> store = provider.entries();
    for (ObjectMapCacheEntry e : entries) {
      for (String k : e.indexKeys())
        if (k != null)
          store.put(k, e.values());
      added.incrementAndGet();
    }
  }

  /** Keys and objects in the cache, and hits, misses and additions through this access. */
  public String stats() {
    Map<String, Object> store = provider.entries();
    int keys;
    int objects;
    synchronized (store) {
      keys = store.size();
      Set<Object> distinct = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
      distinct.addAll(store.values());
      objects = distinct.size();
    }
    return "cache " + provider + ": keys=" + keys + ", objects=" + objects + ", hits=" + hits + ", misses=" + misses
        + ", added=" + added;
  }
}
