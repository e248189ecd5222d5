package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads the status and the errors of a registry response.
 */
public class XdsStatusParser {

  public XdsStatusParser(Element body, STL stl) throws SException {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public Element getBodyRootElement() {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public boolean success() {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public List<SException> registryErrors() {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }
}
