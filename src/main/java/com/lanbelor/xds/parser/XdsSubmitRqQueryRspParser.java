package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsDocs;

import org.w3c.dom.Element;

/**
 * What submit requests and query responses share: the registry objects they carry.
 */
public abstract class XdsSubmitRqQueryRspParser extends XdsParser {

  protected XdsSubmitRqQueryRspParser(Element body, STL stl) throws SException {
    super(body, stl);
  }

  public XdsDocs getDocs() {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public boolean assocRelationTypeExists(String relationType) {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }
}
