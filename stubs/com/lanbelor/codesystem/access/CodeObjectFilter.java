/* Stand-in for the lookup object that the host framework's filter() returns (its name is not used by the
 * callers); looks configuration objects up by key, nearest first. */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;

public class CodeObjectFilter {

  private final CodeObject base;

  public CodeObjectFilter(CodeObject base) {
    this.base = base;
  }

  /** The web service endpoint with this key, or null when none is configured. */
  public WSE wsEndoint(String key) throws CodeSystemException {
    Object o = base.resolveHierarchical(key);
    if (o != null && !(o instanceof WSE))
      throw new CodeSystemException("'" + key + "' is no web service endpoint at " + base.buildCfgHierarchyInfo());
    return (WSE) o;
  }

  public <T> T resolveHierarchical(String key) throws CodeSystemException {
    return base.resolveHierarchical(key);
  }
}
