/* Stand-in for the host framework's identifier domain list (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.domain;

public interface Domains {

  boolean domainExists(String domain) throws com.lanbelor.codesystem.exception.CodeSystemException;

  java.util.List<Domain> list();
}
