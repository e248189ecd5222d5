package com.lanbelor.xds.parser.tags;

import com.lanbelor.exception.SException;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueString;

public class XdsTagString {

  public XdsValueString read(XdsDoc doc, boolean mandatory) throws SException {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }
}
