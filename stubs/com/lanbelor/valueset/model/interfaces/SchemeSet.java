/* Stand-in for the maker's scheme set, a value set of one coding scheme (com.lanbelor.valueset); written from the callers. */
package com.lanbelor.valueset.model.interfaces;

public interface SchemeSet {

  /** The name of the code system, e.g. for a CDA codeSystemName. */
  String getDisplay();

  /** The active code with this key, or null. */
  Code getCode(String key);
}
