/* Stand-in for the host framework's list of communities (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces;

import com.lanbelor.exception.SException;

import java.util.List;

public interface Communities {

  List<Community> list();

  /** the community with that id, or null */
  Community community(String communityId);

  /** the community with that id; an unknown id is an exception */
  Community communityNN(String communityId) throws SException;

  /** the gateway's own community, or null */
  Community localCommunity();

  /** the gateway's own community */
  Community localCommunityNN() throws SException;
}
