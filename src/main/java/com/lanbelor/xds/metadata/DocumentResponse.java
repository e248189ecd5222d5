package com.lanbelor.xds.metadata;

import java.io.InputStream;

/**
 * A retrieved document.
 */
public class DocumentResponse {

  public InputStream getDocumentStream() {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }
}
