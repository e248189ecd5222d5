/* Stand-in for the host framework's SOAP transaction data (com.lanbelor.susi): the request and response
 * SOAP messages of one transaction, its SOAP action and the object cache. */
package com.lanbelor.susi.soap;

import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SusiSoapTransactionData extends SusiTransactionDataImpl {

  private final SOAPMessage soapRq;
  private SOAPMessage soapRsp;
  private final SusiSoapAction action;
  private final boolean multipartRq;

  public SusiSoapTransactionData(HttpServletRequest httpRq, HttpServletResponse httpRsp, SOAPMessage soapRq, String soapAction, boolean multipartRq) {
    super(httpRq, httpRsp);
    this.soapRq = soapRq;
    this.action = new SusiSoapAction(soapAction);
    this.multipartRq = multipartRq;
  }

  public SOAPMessage soapRqMessage() { return soapRq; }
  public SOAPMessage soapRspMessage() { return soapRsp; }

  public void soapRspMessage(SOAPMessage rsp) {
    this.soapRsp = rsp;
  }

  private boolean forceRspSaveChanges;

  /** whether the response must be saved (attachments changed) before it is written */
  public void forceRspSaveChanges(boolean force) { this.forceRspSaveChanges = force; }
  public boolean forceRspSaveChanges() { return forceRspSaveChanges; }

  /** the caller's address */
  public STLHttpRqContent httpRqContent() {
    return new STLHttpRqContent(httpRq().getRemoteAddr(), httpRq().getRemoteHost());
  }

  /** the request's WS-Addressing values */
  public SoapContent soapRqContent() {
    return new SoapContent(soapRqHeader());
  }

  public String soapActionRqStr() { return action.rqAction(); }
  public SusiSoapAction soapAction() { return action; }
  public boolean isMultipartRq() { return multipartRq; }

  public Element soapRqBodyRootElem() { return bodyRoot(soapRq); }
  public Element soapRspBodyRootElem() { return bodyRoot(soapRsp); }

  public SOAPHeader soapRqHeader() {
    try {
      return soapRq.getSOAPHeader();
    } catch (SOAPException e) {
      return null;
    }
  }

  public SOAPBody soapBody(SOAPMessage msg) {
    try {
      return msg != null ? msg.getSOAPBody() : null;
    } catch (SOAPException e) {
      throw new IllegalStateException("unable to read the SOAP body", e);
    }
  }

  private Element bodyRoot(SOAPMessage msg) {
    SOAPBody body = soapBody(msg);
    for (Node n = body != null ? body.getFirstChild() : null; n != null; n = n.getNextSibling())
      if (n instanceof Element)
        return (Element) n;
    return null;
  }
}
