/* Stand-in for the host framework's XDS repository configuration (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.xds;

import com.lanbelor.config.interfaces.WSE;

/** An XDS repository of a community. */
public interface XdsRepositoryResource {

  /** the endpoint its documents are retrieved from (ITI-43) */
  WSE getRetrieveDocumentEndpoint();
}
