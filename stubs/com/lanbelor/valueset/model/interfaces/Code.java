/* Stand-in for the maker's value-set code (com.lanbelor.valueset); written from the callers. */
package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.exception.CodeSystemException;

/** One code of a value set: key, code, display, coding scheme and further attributes. */
public interface Code {

  /** The key the code is looked up by. */
  String getKey();

  /** The code value. */
  String getCode();

  String getDisplay();

  /** The coding scheme (OID) of the code. */
  String getCodingScheme();

  String getAttrValNotNull(String name) throws CodeSystemException;

  /** The scheme set (code system) the code belongs to. */
  SchemeSet codeSystem();
}
