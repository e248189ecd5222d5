/* Stand-in for the host framework's identifier domain (com.lanbelor.susi): a config object whose attribute "id" (or
 * its value) is the domain's OID, with the optional attribute types. */
package com.lanbelor.susi.core.resource.domain;

import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.susi.core.resource.SusiResource;

public class DomainImpl extends SusiResource implements Domain {

  @Override
  public String domain() {
    return getAttrVal("id", getValue());
  }

  /** the types of the attribute "types" (comma separated), XDS when it is not set */
  @Override
  public boolean hasType(DomainType type) {
    return java.util.Arrays.asList(getAttrValStrgA("types") != null ? getAttrValStrgA("types") : new String[] { "XDS" }).contains(type.name());
  }

  @Override
  public String toString() {
    return domain();
  }
}
