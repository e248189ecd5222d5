package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;

public class XdsRetrieveRspParser extends XdsParser {

  public XdsRetrieveRspParser(Element body, STL stl) throws SException {
    super(body, stl);
  }
}
