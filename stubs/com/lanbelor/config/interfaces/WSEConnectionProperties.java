/* Stand-in for the host framework's endpoint connection properties (com.lanbelor.config). */
package com.lanbelor.config.interfaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The connection properties of an endpoint, by name. */
public class WSEConnectionProperties {

  private final Map<String, WSEConnectProperty> props = new ConcurrentHashMap<String, WSEConnectProperty>();

  public Map<String, WSEConnectProperty> connectProperties() {
    return props;
  }
}
