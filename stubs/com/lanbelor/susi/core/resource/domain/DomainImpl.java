/* Stand-in for the host framework's identifier domain (com.lanbelor.susi): a config object whose attribute "id" (or
 * its value) is the domain's OID. */
package com.lanbelor.susi.core.resource.domain;

import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.susi.core.resource.SusiResource;

public class DomainImpl extends SusiResource implements Domain {

  @Override
  public String domain() {
    return getAttrVal("id", getValue());
  }

  @Override
  public String toString() {
    return domain();
  }
}
