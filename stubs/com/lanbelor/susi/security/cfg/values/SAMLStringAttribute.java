/* Stand-in for the host framework's configured SAML string attribute (com.lanbelor.susi.security.cfg.values), e.g.
 * <item key="homeCommunityIDAssertionAttribute" class="com.lanbelor.susi.security.cfg.values.SAMLStringAttribute"
 * attribute="urn:ihe:iti:xca:2010:homeCommunityId"/>; written from the callers. */
package com.lanbelor.susi.security.cfg.values;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.security.cfg.SAMLAttributeResource;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;

/** The first value of the SAML attribute named by "attribute" in the request's assertions (first assertion that has it). */
public class SAMLStringAttribute extends SAMLAttributeResource {

  private String attribute;

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
    attribute = getAttrValNotNull("attribute");
  }

  @Override
  public String resolveValue(SusiSoapTransactionData data, STL stl) throws SException {
    Object t = data.getCachedObject("SusiTransactionInstance");
    if (!(t instanceof SusiSoapSecurityTransactionInstance))
      throw new SException(SExceptionInfo.WrongTransactionDataClassInstance, "no SOAP security transaction for " + attribute, buildCfgHierarchyInfo());
    for (WrappedSAMLAssertion a : ((SusiSoapSecurityTransactionInstance) t).assertionContainerNN().list()) {
      String v = SAMLAssertionReader.readString(attribute, a, false);
      if (v != null) {
        stl.debug(attribute + " = " + v + " from " + a);
        return v;
      }
    }
    stl.debug("no SAML attribute " + attribute + " received");
    return null;
  }
}
