/* Stand-in for the host framework's HL7 identifier resource (com.lanbelor.susi.hl7): a config object with the
 * attributes "root" (an OID) and "assigningAuthorityName". */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.susi.core.resource.SusiResource;

public class IIResource extends SusiResource {

  public String getRoot() {
    return getAttrVal("root");
  }

  public String getAssigningAuthorityName() {
    return getAttrVal("assigningAuthorityName");
  }

  @Override
  public String toString() {
    return getAssigningAuthorityName() + "^" + getRoot();
  }
}
