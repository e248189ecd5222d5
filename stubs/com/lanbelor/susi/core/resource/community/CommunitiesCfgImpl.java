/* Stand-in for the host framework's list of communities (com.lanbelor.susi): a <communities> element with
 * <community> children. */
package com.lanbelor.susi.core.resource.community;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.resource.SusiResource;

import java.util.ArrayList;
import java.util.List;

public class CommunitiesCfgImpl extends SusiResource implements Communities {

  @Override
  public List<Community> list() {
    List<Community> l = new ArrayList<Community>();
    for (CodeObject c : getChilds())
      if (c instanceof Community && c.isActive())
        l.add((Community) c);
    return l;
  }

  @Override
  public Community community(String communityId) {
    for (Community c : list())
      if (c.communityID().equals(communityId))
        return c;
    return null;
  }

  @Override
  public Community communityNN(String communityId) throws SException {
    Community c = community(communityId);
    if (c == null)
      throw new SException(SExceptionInfoXDS.IHE_XDSUnknownCommunity, "unknown community " + communityId, buildCfgHierarchyInfo());
    return c;
  }

  @Override
  public Community localCommunity() {
    for (Community c : list())
      if (c.localCommunity())
        return c;
    return null;
  }

  @Override
  public Community localCommunityNN() throws SException {
    for (Community c : list())
      if (c.localCommunity())
        return c;
    throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry, "no local community configured", buildCfgHierarchyInfo());
  }
}
