/* Stand-in for the maker's code system of scheme sets (com.lanbelor.valueset); written from the callers. */
package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.exception.CodeSystemException;

public interface SchemeSetSystem {

  /**
   * The code with this key in the scheme set, or null if the scheme set has no such code.
   *
   * @throws CodeSystemException if the code system has no such scheme set
   */
  Code code(SchemeSetDefinition schemeSet, String key) throws CodeSystemException;

  /** @throws CodeSystemException if the code system has no such scheme set */
  SchemeSet schemeSetNN(SchemeSetDefinition schemeSet) throws CodeSystemException;
}
