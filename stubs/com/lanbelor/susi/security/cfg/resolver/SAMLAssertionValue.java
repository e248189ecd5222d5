/* Stand-in for the host framework's configured SAML attribute value (com.lanbelor.susi.security.cfg); written from the callers. */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * A value to read from the request's SAML assertions, as a handler's child: key (the name the value goes by), attribute
 * (the SAML attribute name), assertion (comma separated issuers of the assertions to read; default: the single
 * assertion), mandatory (default false).
 */
public class SAMLAssertionValue extends CodeObject {

  public String attribute() {
    return getAttrVal("attribute");
  }

  /** the issuers of the assertions to read, or null */
  public String[] assertionIdents() {
    return getAttrValStrgA("assertion");
  }

  public boolean isMandatory() {
    return getAttrValBool("mandatory", false);
  }
}
