/* Stand-in for the host framework's WS-Security helpers (com.lanbelor.susi.security.transaction); written from the callers. */
package com.lanbelor.susi.security.transaction;

import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoWSSE;
import com.lanbelor.xml.creation.XmlCreator;


import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SusiSoapSecurityTransaction {

  static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  private static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

  private SusiSoapSecurityTransaction() {
  }

  /** the SAML assertions the transaction sends to the endpoint (see assertionElements4WSE of the instance) */
  public static Element[] assertionElements4WSE(WSE wse, SusiTransactionInstance trans) {
    return trans instanceof SusiSoapSecurityTransactionInstance ? ((SusiSoapSecurityTransactionInstance) trans).assertionElements4WSE(wse) : null;
  }

  /** the SAML assertions the transaction sends to the endpoint, wrapped; empty when there are none */
  public static java.util.List<WrappedSAMLAssertion> assertions4WSE(WSE wse, SusiTransactionInstance trans) {
    Element[] a = assertionElements4WSE(wse, trans);
    java.util.List<WrappedSAMLAssertion> l = new java.util.ArrayList<>();
    for (Element e : a == null ? new Element[0] : a)
      l.add(new WrappedSAMLAssertion(e));
    return l;
  }

  /**
   * The WS-Security UsernameToken to send to the endpoint, from its attributes "username" and "password"; null when the
   * endpoint has no username.
   */
  public static Element[] usernameTokens4WSE(WSE wse, SusiSoapSecurityTransactionInstance trans) throws SException {
    String user = wse instanceof CodeObject ? ((CodeObject) wse).getAttrVal("username") : null;
    if (user == null)
      return null;
    try {
      Document d = XmlCreator.createDocumentWithNS("wsse:UsernameToken", WSSE_NS);
      Element token = d.getDocumentElement();
      token.appendChild(d.createElementNS(WSSE_NS, "wsse:Username")).setTextContent(user);
      Element pwd = (Element) token.appendChild(d.createElementNS(WSSE_NS, "wsse:Password"));
      pwd.setAttribute("Type", PASSWORD_TEXT);
      pwd.setTextContent(((CodeObject) wse).getAttrVal("password", ""));
      trans.stl().debug("UsernameToken of " + user + " for " + wse);
      return new Element[] { token };
    } catch (Exception e) {
      throw new SException(SExceptionInfoWSSE.WSSE_InvalidSecurity, "unable to create the UsernameToken for " + wse + ": " + e.getMessage(), trans.location(), e);
    }
  }
}
