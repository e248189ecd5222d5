package com.lanbelor.xds.query.stored.parameter;

/**
 * A named value list parameter of a stored query.
 */
public class StoredQueryArgument {

  public StoredQueryArgument(String name, String[] values) {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }
}
