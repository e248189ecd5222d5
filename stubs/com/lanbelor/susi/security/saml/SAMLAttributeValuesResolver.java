/* Stand-in for the host framework's values resolver that reads a SAML attribute (com.lanbelor.susi.security.saml); written from the callers. */
package com.lanbelor.susi.security.saml;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

/**
 * Resolves a value from the assertion it is asked for (WrappedSAMLAssertion.valuesResolverValue): the first value of
 * the SAML attribute named by the attribute {@code attribute}, e.g.
 * {@code <object key="GlobalPatientID" class="com.lanbelor.susi.security.saml.SAMLAttributeValuesResolver"
 * attribute="urn:oasis:names:tc:xacml:2.0:resource:resource-id"/>}.
 */
public class SAMLAttributeValuesResolver extends ValueResolverBase<Object> {

  private String attribute;

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
    attribute = getAttrValNotNull("attribute");
  }

  @Override
  public String resolveValue(SusiTransactionData data, Object dataMap, STL stl) throws SException {
    if (!(dataMap instanceof WrappedSAMLAssertion))
      throw new SException(SExceptionInfo.UnexpectedError, "SAML attribute '" + attribute + "' can only be read from an assertion, received "
          + (dataMap != null ? dataMap.getClass().getName() : "null"), buildCfgHierarchyInfo());
    String value = mapValue(SAMLAssertionReader.readString(attribute, (WrappedSAMLAssertion) dataMap, false), stl);
    if (value == null && isMandatory())
      throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, attribute, buildCfgHierarchyInfo());
    return value;
  }
}
