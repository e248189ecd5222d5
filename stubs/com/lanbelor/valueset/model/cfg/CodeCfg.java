/* Stand-in for the maker's configured value-set code (com.lanbelor.valueset); written from the callers. */
package com.lanbelor.valueset.model.cfg;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;

/**
 * A code from the configuration: key, attributes display, code (default: the key), scheme (default: that of the
 * enclosing scheme set) and further attributes. A code may also stand alone (e.g. a handler's policy code); it then
 * names its code system with the attributes scheme and schemeName.
 */
public class CodeCfg extends CodeItem implements Code {

  @Override
  public String getCode() {
    return getAttrVal("code", getKey());
  }

  @Override
  public String getCodingScheme() {
    String s = getAttrVal("scheme");
    if (s == null && getParent() instanceof SchemeSetCfg)
      s = ((SchemeSetCfg) getParent()).scheme();
    return s;
  }

  @Override
  public SchemeSet codeSystem() {
    if (getParent() instanceof SchemeSet)
      return (SchemeSet) getParent();
    SchemeSetCfg own = new SchemeSetCfg();
    own.init("schemeSet", getCodingScheme(), null, null);
    if (getAttrVal("scheme") != null)
      own.setAttribute("scheme", getAttrVal("scheme"));
    if (getAttrVal("schemeName") != null)
      own.setAttribute("display", getAttrVal("schemeName"));
    return own;
  }

  @Override
  public String toString() {
    CodeObject p = getParent();
    return "Code[key=" + getKey() + ", code=" + getCode() + ", display=" + getDisplay() + ", scheme=" + getCodingScheme()
        + "]" + (p != null ? " at " + buildCfgHierarchyInfo() : "");
  }
}
