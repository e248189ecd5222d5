/* Stand-in for the maker's configured scheme set (com.lanbelor.valueset); written from the callers. */
package com.lanbelor.valueset.model.cfg;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;

/** The codes of one coding scheme: attributes scheme (OID) and display (name), children CodeCfg. */
public class SchemeSetCfg extends CodeObject implements SchemeSet {

  /** The coding scheme (OID) of the codes. */
  public String scheme() {
    return getAttrVal("scheme");
  }

  /** The active code with this key, or null. */
  @Override
  public Code getCode(String key) {
    for (CodeObject c : getChilds())
      if (c instanceof Code && c.isActive() && c.getKey() != null && c.getKey().equals(key))
        return (Code) c;
    return null;
  }
}
