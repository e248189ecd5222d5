/* Stand-in for the host framework's XDS repository configuration (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.xds;

import com.lanbelor.config.interfaces.WSE;

public interface XdsRepositoryResource {

  /** the repository's retrieve (and provide) endpoint */
  WSE getRetrieveDocumentEndpoint();
}
