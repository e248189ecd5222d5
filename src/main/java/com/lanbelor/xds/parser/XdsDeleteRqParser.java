package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;

public class XdsDeleteRqParser extends XdsParser {

  public XdsDeleteRqParser(Element body, STL stl) throws SException {
    super(body, stl);
  }
}
