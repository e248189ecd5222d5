/* Stand-in for the maker's cache provider type (com.lanbelor.cache); written from the callers. */
package com.lanbelor.cache;

import com.lanbelor.codesystem.exception.CodeSystemException;

import com.lanbelor.translog.log.msg.STL;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A cache of the configuration: its entries and its configuration items. An interface, because callers need a getCI
 * that may throw CodeSystemException while CodeObject.getCI does not; the configured class is
 * {@link SusiMemoryCacheProvider}.
 */
public interface SusiBaseCacheProvider {

  /** The configuration item of the cache with this key (e.g. the endpoint "XdsWse"), or null. */
  Object getCI(String key) throws CodeSystemException;

  /** The entries of the cache (key to value), shared by every access to it; thread safe. */
  Map<String, Object> entries();

  /** A copy of the keys in the cache now. */
  default Set<Object> keySet(STL stl) {
    synchronized (entries()) {
      return new HashSet<Object>(entries().keySet());
    }
  }
}
