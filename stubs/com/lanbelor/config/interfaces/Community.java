/* Stand-in for the host framework's community configuration (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces;

public interface Community {

  /** the home community id (OID) */
  String communityID();

  /** the registry endpoint of the community, or null */
  WSE xdsRegistryWSE();

  /** whether this is the gateway's own community */
  boolean localCommunity();
}
