/* Stand-in for the maker's code system names (com.lanbelor.codesystem.define); written from the callers. */
package com.lanbelor.codesystem.define;

/** Names a code system of the configuration (see valueset.model.access.SchemeSetAccess). */
public final class CodeSystemDef {

  /** The XDS metadata codes (class, type, format, event codes ...). */
  public static final CodeSystemDef XdsCodes = new CodeSystemDef("XdsCodes");

  private final String name;

  private CodeSystemDef(String name) {
    this.name = name;
  }

  public CodeSystemDef(com.lanbelor.codesystem.model.CSDefinition def) {
    this(def.name());
  }

  /** The key of the code system in the configuration. */
  public String name() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
