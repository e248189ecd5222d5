/* Stand-in for the host framework's SAML attribute readers (com.lanbelor.susi.security.saml); written from the callers. */
package com.lanbelor.susi.security.saml;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoWSSE;

import java.util.List;

/** Reads the value of a SAML attribute (AttributeStatement/Attribute[@Name]/AttributeValue) from an assertion. */
public class SAMLAssertionReader {

  /** XSPA organization id of the subject. */
  public static final SAMLAssertionReader XSPA_ORG_ID = new SAMLAssertionReader("urn:oasis:names:tc:xspa:1.0:subject:organization-id");
  /** XSPA resource id: the patient id. */
  public static final SAMLAssertionReader XSPA_PAT_ID = new SAMLAssertionReader("urn:oasis:names:tc:xacml:2.0:resource:resource-id");
  /** Treatment assertion of a responding community: the community's home community id (name chosen by this stand-in). */
  public static final SAMLAssertionReader BES_RSP_COMMUNITY_ID = new SAMLAssertionReader("urn:bes:rsp:community-id");
  /** Treatment assertion of a responding community: the community's display name (name chosen by this stand-in). */
  public static final SAMLAssertionReader BES_RSP_COMMUNITY_NAME = new SAMLAssertionReader("urn:bes:rsp:community-name");

  private final String attributeName;

  private SAMLAssertionReader(String attributeName) {
    this.attributeName = attributeName;
  }

  /** The first value of this reader's attribute; see {@link #readString(String, WrappedSAMLAssertion, boolean)}. */
  public String read(WrappedSAMLAssertion assertion, boolean required) throws SException {
    return readString(attributeName, assertion, required);
  }

  /**
   * The first value of the attribute with this name, or null if the assertion has none (or is null).
   *
   * @throws SException if required and there is no (non empty) value
   */
  public static String readString(String attributeName, WrappedSAMLAssertion assertion, boolean required) throws SException {
    if (assertion == null) {
      if (required)
        throw new SException(SExceptionInfoWSSE.NOAssertionAvailableToValidate, "no assertion to read '" + attributeName + "' from");
      return null;
    }
    List<String> values = assertion.attributeValues(attributeName);
    String value = values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    if (value == null && required)
      throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "SAML attribute '" + attributeName + "' missing in " + assertion);
    return value;
  }

  /**
   * The XACML policies (PolicySet or Policy elements) of the assertion's XACMLPolicyStatements (SAML 2.0 profile of
   * XACML); empty when it has none.
   */
  public static List<org.w3c.dom.Element> getPolicyStatement(WrappedSAMLAssertion assertion, com.lanbelor.translog.log.msg.STL stl) {
    List<org.w3c.dom.Element> l = new java.util.ArrayList<org.w3c.dom.Element>();
    for (org.w3c.dom.Node st = assertion.assertionElement().getFirstChild(); st != null; st = st.getNextSibling())
      if (st instanceof org.w3c.dom.Element && ("XACMLPolicyStatement".equals(st.getLocalName())
          || "XACMLPolicyStatementType".equals(((org.w3c.dom.Element) st).getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type").replaceFirst(".*:", ""))))
        for (org.w3c.dom.Node p = st.getFirstChild(); p != null; p = p.getNextSibling())
          if (p instanceof org.w3c.dom.Element && ("PolicySet".equals(p.getLocalName()) || "Policy".equals(p.getLocalName())))
            l.add((org.w3c.dom.Element) p);
    stl.debug(l.size() + " policies in the policy statements of " + assertion);
    return l;
  }

  @Override
  public String toString() {
    return attributeName;
  }
}
