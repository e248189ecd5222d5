/* Stand-in for the host framework's received SAML 2.0 assertion (com.lanbelor.susi.security.saml); written from the callers. */
package com.lanbelor.susi.security.saml;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One saml2:Assertion of the request's WS-Security header. Its type is the text of its saml2:Issuer (trimmed, "" if it
 * has none): configurations name assertions by their issuer.
 */
public class WrappedSAMLAssertion {

  static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

  /** The key under which the host keeps the transaction instance in its transaction data. */
  private static final String TRANS_INSTANCE_KEY = "SusiTransactionInstance";

  private final Element assertion;
  private final String type;

  public WrappedSAMLAssertion(Element assertion) {
    if (assertion == null)
      throw new IllegalArgumentException("assertion element is null");
    this.assertion = assertion;
    Element issuer = child(assertion, "Issuer");
    this.type = issuer != null ? issuer.getTextContent().trim() : "";
  }

  /** the assertions' elements */
  public static Element[] toElementArray(java.util.List<WrappedSAMLAssertion> assertions) {
    return assertions.stream().map(WrappedSAMLAssertion::assertionElement).toArray(Element[]::new);
  }

  public Element assertionElement() {
    return assertion;
  }

  public String type() {
    return type;
  }

  /** The ID attribute of the assertion. */
  public String assertionID() {
    return assertion.getAttribute("ID");
  }

  /** The text of each saml2:AttributeValue of the attributes with this Name, in document order. */
  List<String> attributeValues(String name) {
    List<String> values = new ArrayList<String>();
    for (Node st = assertion.getFirstChild(); st != null; st = st.getNextSibling()) {
      if (!isSaml(st, "AttributeStatement"))
        continue;
      for (Node at = st.getFirstChild(); at != null; at = at.getNextSibling()) {
        if (!isSaml(at, "Attribute") || !name.equals(((Element) at).getAttribute("Name")))
          continue;
        for (Node v = at.getFirstChild(); v != null; v = v.getNextSibling())
          if (isSaml(v, "AttributeValue"))
            values.add(v.getTextContent().trim());
      }
    }
    return values;
  }

  /**
   * The value of the values resolver configured under this name (a ValueResolverBase, looked up nearest first from the
   * transaction's current handler: handler, service, global), resolved from this assertion.
   *
   * @param mandatory whether a missing resolver or value is an error
   * @return the value, or null if there is none and it is not mandatory
   */
  @SuppressWarnings("unchecked")
  public String valuesResolverValue(String name, SusiTransactionData data, boolean mandatory) throws SException {
    Object t = data != null ? data.getCachedObject(TRANS_INSTANCE_KEY) : null;
    SusiTransactionInstance trans = t instanceof SusiTransactionInstance ? (SusiTransactionInstance) t : null;
    CodeObject scope = trans == null ? null : trans.actHandlerExecuted() != null ? trans.actHandlerExecuted() : trans.service();
    Object resolver;
    try {
      resolver = scope != null ? scope.resolveHierarchical(name) : null;
    } catch (CodeSystemException e) {
      throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "unable to look up values resolver '" + name + "': " + e.getMessage(),
          scope.buildCfgHierarchyInfo(), e);
    }
    if (!(resolver instanceof ValueResolverBase)) {
      if (mandatory)
        throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "no values resolver '" + name + "' configured"
            + (scope == null ? " (no transaction instance in the transaction data)" : ""), scope != null ? scope.buildCfgHierarchyInfo() : null);
      return null;
    }
    STL stl = trans.stl() != null ? trans.stl() : new STL();
    String value = ((ValueResolverBase<Object>) resolver).resolveValue(data, this, stl);
    if (value == null && mandatory)
      throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "values resolver '" + name + "' gave no value for assertion of type '"
          + type + "'", ((CodeObject) resolver).buildCfgHierarchyInfo());
    return value;
  }

  /** Like valuesResolverValue, but a missing value is an error. */
  public String valuesResolverValueNN(String name, SusiTransactionData data) throws SException {
    return valuesResolverValue(name, data, true);
  }

  @Override
  public String toString() {
    return "SAMLAssertion[ID=" + assertionID() + ", type=" + type + "]";
  }

  static boolean isSaml(Node n, String localName) {
    return n instanceof Element && SAML2_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName());
  }

  private static Element child(Element e, String localName) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (isSaml(n, localName))
        return (Element) n;
    return null;
  }
}
