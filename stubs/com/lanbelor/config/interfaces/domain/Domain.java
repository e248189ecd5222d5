/* Stand-in for the host framework's identifier domain (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.domain;

public interface Domain {

  /** what a domain's ids are used for */
  enum DomainType {
    XDS
  }

  /** the domain's OID */
  String domain();

  boolean hasType(DomainType type);
}
