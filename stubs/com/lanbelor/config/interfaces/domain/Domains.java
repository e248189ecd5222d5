/* Stand-in for the host framework's identifier domain list (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.domain;

public interface Domains {

  boolean domainExists(String domain);
}
