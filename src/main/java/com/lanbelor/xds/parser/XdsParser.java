package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Base of the XDS message body parsers.
 */
public abstract class XdsParser {

  protected XdsParser(Element body, STL stl) throws SException {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public Element getBodyRootElem() {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public String getPatientID(Object pidResolver) throws SException {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public static List<String> communitiesFromRequestSlotList(Element body) {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }
}
