/* Stand-in for the host framework's community configuration (com.lanbelor.susi): a <community> element with
 * the attributes communityID and local and an optional <wse key="xdsRegistry"> child. */
package com.lanbelor.susi.core.resource.community;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.resource.SusiResource;

public class CommunityCfgImpl extends SusiResource implements Community {

  @Override
  public String communityID() {
    return getAttrVal("communityID");
  }

  @Override
  public WSE xdsRegistryWSE() {
    CodeObject c = child("xdsRegistry");
    return c instanceof WSE ? (WSE) c : null;
  }

  /** the child endpoint whose attribute repositoryUniqueId is the id (e.g. the registry's, when it is also the repository) */
  @Override
  public com.lanbelor.config.interfaces.xds.XdsRepositoryResource repository(String repositoryUniqueId) throws Exception {
    for (CodeObject c : getChilds())
      if (c instanceof WSE && repositoryUniqueId != null && repositoryUniqueId.equals(c.getAttrVal("repositoryUniqueId")))
        return () -> (WSE) c;
    throw new Exception("no repository " + repositoryUniqueId + " in " + this);
  }

  @Override
  public boolean localCommunity() {
    return getAttrValBool("local", false);
  }

  @Override
  public String toString() {
    return "community " + communityID();
  }
}
