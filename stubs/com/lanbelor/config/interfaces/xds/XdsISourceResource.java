/* Stand-in for the host framework's XDS-I imaging source configuration (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.xds;

import com.lanbelor.config.interfaces.WSE;

public interface XdsISourceResource {

  /** the imaging document source's endpoint (RAD-69), or null */
  WSE wse();
}
