/* Stand-in for the host framework's identifier domain (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.domain;

public interface Domain {

  /** the domain's OID */
  String domain();
}
