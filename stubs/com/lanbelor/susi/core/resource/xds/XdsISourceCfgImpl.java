/* Stand-in for the host framework's imaging source configuration object (com.lanbelor.susi):
 * <object class="com.lanbelor.susi.core.resource.xds.XdsISourceCfgImpl" key="repositoryUniqueId"><wse key="wado" url=".."/></object>
 * an XDS-I source keyed by its repository unique id, with its WADO endpoint as child. */
package com.lanbelor.susi.core.resource.xds;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.xds.XdsISourceResource;

public class XdsISourceCfgImpl extends CodeObject implements XdsISourceResource {

  @Override
  public WSE wse() {
    for (CodeObject c : getChilds())
      if (c instanceof WSE)
        return (WSE) c;
    return null;
  }
}
