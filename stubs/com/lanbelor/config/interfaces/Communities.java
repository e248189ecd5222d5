/* Stand-in for the host framework's list of communities (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces;

import com.lanbelor.exception.SException;

import java.util.List;

public interface Communities {

  List<Community> list();

  /** the community with that id, or null */
  Community community(String communityId);

  /** the gateway's own community */
  Community localCommunityNN() throws SException;
}
