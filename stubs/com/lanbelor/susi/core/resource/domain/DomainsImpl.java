/* Stand-in for the host framework's identifier domain list (com.lanbelor.susi): a config object whose children are
 * the domains. */
package com.lanbelor.susi.core.resource.domain;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.susi.core.resource.SusiResource;

import java.util.ArrayList;
import java.util.List;

public class DomainsImpl extends SusiResource implements Domains {

  @Override
  public List<Domain> list() {
    List<Domain> l = new ArrayList<>();
    for (CodeObject c : getChilds())
      if (c instanceof Domain)
        l.add((Domain) c);
    return l;
  }

  @Override
  public boolean domainExists(String domain) throws CodeSystemException {
    return list().stream().anyMatch(d -> d.domain().equals(domain));
  }
}
