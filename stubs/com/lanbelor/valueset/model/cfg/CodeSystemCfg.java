/* Stand-in for the maker's configured code system of scheme sets (com.lanbelor.valueset); written from the callers. */
package com.lanbelor.valueset.model.cfg;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

/** A code system from the configuration: key = name, attribute lang, children SchemeSetCfg (see SchemeSetAccess). */
public class CodeSystemCfg extends CodeObject implements SchemeSetSystem {

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
    if (getKey() == null)
      throw new CodeSystemException("code system without key at " + buildCfgHierarchyInfo());
    SchemeSetAccess.register(getKey(), getAttrVal("lang"), this);
  }

  @Override
  public Code code(SchemeSetDefinition schemeSet, String key) throws CodeSystemException {
    return schemeSetNN(schemeSet).getCode(key);
  }

  @Override
  public SchemeSet schemeSetNN(SchemeSetDefinition schemeSet) throws CodeSystemException {
    for (CodeObject c : getChilds())
      if (c instanceof SchemeSetCfg && c.isActive() && schemeSet.name().equals(c.getKey()))
        return (SchemeSet) c;
    throw new CodeSystemException("scheme set '" + schemeSet + "' is not configured at " + buildCfgHierarchyInfo());
  }
}
