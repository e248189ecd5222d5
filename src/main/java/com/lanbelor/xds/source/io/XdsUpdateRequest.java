package com.lanbelor.xds.source.io;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.io.XdsB12Endpoint;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Sends metadata updates (ITI-57).
 */
public class XdsUpdateRequest {

  public SOAPMessage updateDocumentSet(Document iti57, XdsB12Endpoint endpoint, STL stl) throws SException {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }
}
