/* Stand-in for the host framework's received SAML assertions (com.lanbelor.susi.security.saml); written from the callers. */
package com.lanbelor.susi.security.saml;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoWSSE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The SAML 2.0 assertions of a request's WS-Security header, in their order. */
public class SAMLAssertionContainer {

  private final List<WrappedSAMLAssertion> assertions;

  /** @param assertionElements the saml2:Assertion elements of the wsse:Security header */
  public SAMLAssertionContainer(List<Element> assertionElements) {
    List<WrappedSAMLAssertion> l = new ArrayList<WrappedSAMLAssertion>();
    if (assertionElements != null)
      for (Element e : assertionElements)
        l.add(new WrappedSAMLAssertion(e));
    this.assertions = Collections.unmodifiableList(l);
  }

  public List<WrappedSAMLAssertion> list() {
    return assertions;
  }

  /** The first assertion of the first of these types (see WrappedSAMLAssertion.type()) that the request carries. */
  public WrappedSAMLAssertion assertionNN(String... types) throws SException {
    return assertion(types, true);
  }

  /** The first assertion of this type, or null. */
  public WrappedSAMLAssertion assertion(String type) throws SException {
    return assertion(new String[] { type }, false);
  }

  /** The first assertion of the first of these types that the request carries; null when none, unless mandatory. */
  public WrappedSAMLAssertion assertion(String[] types, boolean mandatory) throws SException {
    if (types != null)
      for (String t : types)
        for (WrappedSAMLAssertion a : assertions)
          if (t != null && a.type().equals(t.trim()))
            return a;
    if (mandatory)
      throw new SException(SExceptionInfoWSSE.NOAssertionAvailableToValidate, "no assertion of type " + Arrays.toString(types)
          + " received, types received: " + types());
    return null;
  }

  /** The first assertion of the first of these types among the request's assertions (kept in the transaction data), or null. */
  public static WrappedSAMLAssertion assertionForType(com.lanbelor.susi.core.service.transaction.SusiTransactionData data, String[] types) {
    Object c = data.getCachedObject("SAMLAssertionContainer");
    try {
      return c instanceof SAMLAssertionContainer ? ((SAMLAssertionContainer) c).assertion(types, false) : null;
    } catch (SException e) {
      return null;
    }
  }

  /** The one assertion of the request; none or several are an error. */
  public WrappedSAMLAssertion singleAssertion() throws SException {
    if (assertions.isEmpty())
      throw new SException(SExceptionInfoWSSE.NOAssertionAvailableToValidate, "no assertion received");
    if (assertions.size() > 1)
      throw new SException(SExceptionInfoWSSE.WSSE_InvalidSecurity, "one assertion expected, received " + assertions.size() + ": " + types());
    return assertions.get(0);
  }

  private List<String> types() {
    List<String> l = new ArrayList<String>();
    for (WrappedSAMLAssertion a : assertions)
      l.add(a.type());
    return l;
  }

  @Override
  public String toString() {
    return "SAMLAssertionContainer" + assertions;
  }

  /** Each assertion with its type and its attributes (name=values), one per line. */
  public String toStringDetailed() {
    StringBuilder sb = new StringBuilder("SAMLAssertionContainer (" + assertions.size() + " assertions)");
    for (WrappedSAMLAssertion a : assertions) {
      sb.append("\n ").append(a);
      for (Node st = a.assertionElement().getFirstChild(); st != null; st = st.getNextSibling())
        if (WrappedSAMLAssertion.isSaml(st, "AttributeStatement"))
          for (Node at = st.getFirstChild(); at != null; at = at.getNextSibling())
            if (WrappedSAMLAssertion.isSaml(at, "Attribute")) {
              String name = ((Element) at).getAttribute("Name");
              sb.append("\n  ").append(name).append('=').append(a.attributeValues(name));
            }
    }
    return sb.toString();
  }
}
