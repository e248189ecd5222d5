package com.lanbelor.xds.io;

import com.lanbelor.config.interfaces.WSE;

import org.w3c.dom.Element;

/**
 * An XDS.b SOAP endpoint with the security tokens to send to it.
 */
public class XdsB12Endpoint {

  public XdsB12Endpoint(WSE wse, Element[] assertions) {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }
}
