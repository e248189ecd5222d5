/* Stand-in for the host framework's configured SAML attribute (com.lanbelor.susi.security.cfg); written from the callers. */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;

/** A value read from the SAML assertions of the request. */
public abstract class SAMLAttributeResource extends SusiResource {

  /** the value for the request of the transaction data, or null */
  public abstract String resolveValue(SusiSoapTransactionData data, STL stl) throws SException;
}
