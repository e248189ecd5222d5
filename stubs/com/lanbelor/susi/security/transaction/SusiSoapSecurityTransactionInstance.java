/* Stand-in for the host framework's SOAP transaction with WS-Security (com.lanbelor.susi): the security
 * tokens of the request and the forwarding of the request to an endpoint. */
package com.lanbelor.susi.security.transaction;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoWSSE;
import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.saml.SAMLAssertionContainer;
import com.lanbelor.susi.soap.SoapRsp;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SusiSoapSecurityTransactionInstance extends SusiSoapTransactionInstance {

  static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

  public SusiSoapSecurityTransactionInstance(SusiTransactionData data, SusiTransaction transaction, STL stl, SusiService service) throws SException {
    super(data, transaction, stl, service);
  }

  /** the SAML assertions of the request's WS-Security header (kept in the transaction cache as "SAMLAssertionContainer") */
  public SAMLAssertionContainer assertionContainerNN() throws SException {
    SAMLAssertionContainer c = (SAMLAssertionContainer) data().getCachedObject("SAMLAssertionContainer");
    if (c == null) {
      Element[] a = assertionElements4WSE(null);
      if (a == null)
        throw new SException(SExceptionInfoWSSE.SAMLAssertionContainerIsNull, "no SAML assertion in the request's WS-Security header", location());
      c = new SAMLAssertionContainer(Arrays.asList(a));
      data().storeCachedObject("SAMLAssertionContainer", c);
    }
    return c;
  }

  /** the XSPA role attribute of an assertion; a patient's (citizen's) assertion has the role value or code "patient" */
  public static final String SUBJECT_ROLE = "urn:oasis:names:tc:xacml:2.0:subject:role";

  /**
   * Whether the assertion (null: any assertion of the request) is a patient's own: its subject role (the text or the code
   * attribute of the role value) is "patient".
   */
  public boolean hasPatientAssertion(com.lanbelor.susi.security.saml.WrappedSAMLAssertion assertion) throws SException {
    if (assertion == null) {
      if (assertionElements4WSE(null) == null)
        return false;
      for (com.lanbelor.susi.security.saml.WrappedSAMLAssertion a : assertionContainerNN().list())
        if (hasPatientAssertion(a))
          return true;
      return false;
    }
    NodeList attrs = assertion.assertionElement().getElementsByTagNameNS(SAML2_NS, "Attribute");
    for (int i = 0; i < attrs.getLength(); i++) {
      Element a = (Element) attrs.item(i);
      if (!SUBJECT_ROLE.equals(a.getAttribute("Name")))
        continue;
      NodeList values = a.getElementsByTagNameNS(SAML2_NS, "AttributeValue");
      for (int j = 0; j < values.getLength(); j++) {
        Element v = (Element) values.item(j);
        Element role = v.getElementsByTagNameNS("*", "*").getLength() > 0 ? (Element) v.getElementsByTagNameNS("*", "*").item(0) : null;
        if ("patient".equalsIgnoreCase(v.getTextContent().trim()) || role != null && "patient".equalsIgnoreCase(role.getAttribute("code")))
          return true;
      }
    }
    return false;
  }

  /** the logical service of the request: the configured service's key */
  public Object logicalService() {
    return service().getKey();
  }

  /** the logical action of the request: its SOAP action */
  public Object logicalAction() {
    return data().soapActionRqStr();
  }

  /**
   * The SAML assertions to send to the endpoint: those the request carried in its WS-Security header, or
   * null when it carried none.
   */
  public Element[] assertionElements4WSE(WSE wse) {
    SOAPHeader header = data().soapRqHeader();
    if (header == null)
      return null;
    List<Element> l = new ArrayList<Element>();
    NodeList sec = header.getElementsByTagNameNS(WSSE_NS, "Security");
    for (int i = 0; i < sec.getLength(); i++) {
      NodeList as = ((Element) sec.item(i)).getElementsByTagNameNS(SAML2_NS, "Assertion");
      for (int j = 0; j < as.getLength(); j++)
        if (as.item(j).getParentNode() == sec.item(i))
          l.add((Element) as.item(j));
    }
    return l.isEmpty() ? null : l.toArray(new Element[0]);
  }

  private WSE forwardTo;
  private String forwardAction;
  private Element[] forwardTokens;
  private Element forwardBody;

  /**
   * Where the dispatch sends the request instead of its configured endpoint; a null action, tokens or body
   * keeps the request's own.
   */
  public void setForwardTo(WSE wse, String soapAction, Element[] securityTokens, Element body) {
    this.forwardTo = wse;
    this.forwardAction = soapAction;
    this.forwardTokens = securityTokens;
    this.forwardBody = body;
  }

  /**
   * Sends the request message as it is now to the endpoint (or to the one set by setForwardTo) and returns its
   * answer.
   */
  public SoapRsp forwardSoapRequest(WSE wse) throws SException {
    if (forwardTo == null)
      return new SusiSoapClient(wse, null, stl()).call(data().soapRqMessage(), data().soapActionRqStr());
    try {
      if (forwardBody != null) {
        javax.xml.soap.SOAPBody body = data().soapRqMessage().getSOAPBody();
        body.removeContents();
        body.appendChild(body.getOwnerDocument().importNode(forwardBody, true));
      }
    } catch (javax.xml.soap.SOAPException e) {
      throw new SException(com.lanbelor.exception.info.SExceptionInfoSoap.UnableToCreateSoapRq, e.getMessage(), location(), e);
    }
    return new SusiSoapClient(forwardTo, forwardTokens, stl()).call(data().soapRqMessage(), forwardAction != null ? forwardAction : data().soapActionRqStr());
  }

  /** Sends the request message as it is now to the endpoint, with these security tokens (null: none added), and returns its answer. */
  public SoapRsp forwardSoapRequest(WSE wse, Element[] securityTokens) throws SException {
    return new SusiSoapClient(wse, securityTokens, stl()).call(data().soapRqMessage(), data().soapActionRqStr());
  }

  /**
   * Sends a copy of the request message with this body (null: its own), action (also as its WS-Addressing Action) and
   * security tokens, the callback run before and after its saveChanges, and returns the answer. The attachments are the
   * request's own.
   */
  public SoapRsp forwardSoapRequest(WSE wse, Element[] securityTokens, String soapAction, List<SoapAttachment> attachments, Element body,
      SoapMsgCreatorCallBack callBack) throws SException {
    try {
      SOAPMessage rq = data().soapRqMessage();
      if (rq.saveRequired())
        rq.saveChanges();
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      rq.writeTo(out);
      SOAPMessage copy = SusiSoapClient.readSoap(rq.getMimeHeaders().getHeader("Content-Type")[0], new java.io.ByteArrayInputStream(out.toByteArray()));
      if (body != null) {
        javax.xml.soap.SOAPBody b = copy.getSOAPBody();
        b.removeContents();
        b.appendChild(b.getOwnerDocument().importNode(body, true));
      }
      NodeList actions = copy.getSOAPHeader() == null ? null : copy.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "Action");
      if (actions != null && actions.getLength() > 0)
        actions.item(0).setTextContent(soapAction);
      if (callBack != null)
        callBack.beforeSaveChanges(copy);
      copy.saveChanges();
      if (callBack != null)
        callBack.afterSaveChanges(copy);
      return new SusiSoapClient(wse, securityTokens, stl()).call(copy, soapAction);
    } catch (java.io.IOException | javax.xml.soap.SOAPException e) {
      throw new SException(com.lanbelor.exception.info.SExceptionInfoSoap.UnableToCreateSoapRq, e.getMessage(), location(), e);
    }
  }

  /**
   * An endpoint for a URL that is known only at run time (e.g. from an assertion), with the client settings (username,
   * password) of the configured client endpoint, if one is given.
   */
  public WSE wse4Url(String url, STL stl, WSE clientWse) {
    WSEImpl w = new WSEImpl(url);
    CodeObject client = clientWse instanceof CodeObject ? (CodeObject) clientWse : null;
    w.init("wse", client != null ? client.getKey() : null, url, client != null ? client.getParent() : null);
    for (String a : new String[] { "username", "password" })
      if (client != null && client.getAttrVal(a) != null)
        w.setAttribute(a, client.getAttrVal(a));
    stl.debug("endpoint for " + url + (client != null ? " with the client settings of " + client.buildCfgHierarchyInfo() : ""));
    return w;
  }
}
