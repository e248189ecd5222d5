package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;

public class XdsQueryRspParser extends XdsSubmitRqQueryRspParser {

  public XdsQueryRspParser(Element body, STL stl) throws SException {
    super(body, stl);
  }

  public void checkQueryRsp(STL stl, String location) throws SException {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }
}
