/* Stand-in for the host framework's imaging source configuration (com.lanbelor.config): an XDS-I source (imaging
 * document source) and its WADO endpoint. */
package com.lanbelor.config.interfaces.xds;

import com.lanbelor.config.interfaces.WSE;

public interface XdsISourceResource {

  /** the WADO endpoint, null where none is configured */
  WSE wse();
}
