/* Stand-in for the host framework's community configuration (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces;

public interface Community {

  /** the home community id (OID) */
  String communityID();

  /** the registry endpoint of the community, or null */
  WSE xdsRegistryWSE();

  /** the community's repository of that unique id */
  com.lanbelor.config.interfaces.xds.XdsRepositoryResource repository(String repositoryUniqueId) throws Exception;

  /** whether this is the gateway's own community */
  boolean localCommunity();

  /** the community's display name */
  String display();

  /** the responding gateway's endpoint, or null */
  WSE xcaRspWSE();

  /** the responding gateway's endpoint for that action (or "XCDR", "Imaging"), else the default one */
  WSE xcaRspWSE(String action);

  /** whether the application is one of the community's */
  boolean hasApplication(String application);

  /** the patient id domains of the community */
  com.lanbelor.config.interfaces.domain.Domains domains();
}
