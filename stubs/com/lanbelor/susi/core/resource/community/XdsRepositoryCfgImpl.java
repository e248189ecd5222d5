/* Stand-in for the host framework's repository configuration (com.lanbelor.susi): an object with the attribute uniqueId
 * (the repository unique id) and a <wse> child, its endpoint for documents and images; a community's child, or an
 * imaging source of a handler, service or the global configuration. */
package com.lanbelor.susi.core.resource.community;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.xds.XdsISourceResource;
import com.lanbelor.config.interfaces.xds.XdsRepositoryResource;
import com.lanbelor.susi.core.resource.SusiResource;

public class XdsRepositoryCfgImpl extends SusiResource implements XdsRepositoryResource, XdsISourceResource {

  @Override
  public WSE getRetrieveDocumentEndpoint() {
    return wse();
  }

  @Override
  public WSE wse() {
    for (CodeObject c : getChilds())
      if (c instanceof WSE)
        return (WSE) c;
    return null;
  }
}
