package com.lanbelor.xds.parser.obj.values;

public class XdsValueString {

  public String value() {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }
}
