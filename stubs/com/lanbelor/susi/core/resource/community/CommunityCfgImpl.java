/* Stand-in for the host framework's community configuration (com.lanbelor.susi): a <community> element with
 * the attributes communityID, local, display and applications, optional <wse> children with the keys xdsRegistry,
 * xcaRsp (the responding gateway) or an action ("XCDR", "Imaging", a SOAP action), a "domains" DomainsImpl and
 * repositories (XdsRepositoryCfgImpl). */
package com.lanbelor.susi.core.resource.community;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.susi.core.resource.domain.DomainsImpl;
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

  /** the child repository (XdsRepositoryCfgImpl) whose attribute uniqueId is the id */
  @Override
  public com.lanbelor.config.interfaces.xds.XdsRepositoryResource repository(String repositoryUniqueId) throws Exception {
    for (CodeObject c : getChilds())
      if (c instanceof XdsRepositoryCfgImpl && repositoryUniqueId != null && repositoryUniqueId.equals(c.getAttrVal("uniqueId")))
        return (XdsRepositoryCfgImpl) c;
    throw new Exception("no repository " + repositoryUniqueId + " in " + this);
  }

  @Override
  public boolean localCommunity() {
    return getAttrValBool("local", false);
  }

  @Override
  public String display() {
    return getAttrVal("display", communityID());
  }

  @Override
  public WSE xcaRspWSE() {
    return xcaRspWSE("xcaRsp");
  }

  @Override
  public WSE xcaRspWSE(String action) {
    CodeObject c = child(action);
    return c instanceof WSE ? (WSE) c : !"xcaRsp".equals(action) ? xcaRspWSE() : null;
  }

  @Override
  public boolean hasApplication(String application) {
    String[] a = getAttrValStrgA("applications");
    return a != null && java.util.Arrays.asList(a).contains(application);
  }

  @Override
  public Domains domains() {
    CodeObject c = child("domains");
    return c instanceof Domains ? (Domains) c : new DomainsImpl();
  }

  @Override
  public String toString() {
    return "community " + communityID();
  }
}
