package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tags.XdsTagString;

/**
 * An ebRIM ExtrinsicObject (document entry).
 */
public class XdsDoc {

  public static final XdsTagString T_UniqueID = new XdsTagString();
  public static final XdsTagString T_RepositoryUniqueId = new XdsTagString();
  public static final XdsTagString T_Home = new XdsTagString();

  public XdsValueString getId() {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }
}
