/* Stand-in for the host framework's SOAP transaction data (com.lanbelor.susi): the request and response
 * SOAP messages of one transaction, its SOAP action and the object cache. */
package com.lanbelor.susi.soap;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;


import org.w3c.dom.Document;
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

  /** the request's WS-Addressing values */
  public SoapContent soapRqContent() {
    return new SoapContent(soapRqHeader());
  }

  private boolean emptySoapResponse;

  /** whether the answer is an empty one (HTTP 202 without a SOAP message), as for one-way notifications */
  public void setEmptySoapResponse(boolean empty) { this.emptySoapResponse = empty; }
  public boolean isEmptySoapResponse() { return emptySoapResponse; }

  /** whether the response is written straight to the HTTP output; it always is here */
  public void setIsSoapSerializationToOutputStream(boolean stream) {
  }

  /** Makes the response: a SOAP message of the request's version with the element as body and the response action. */
  public SOAPMessage createSetSoapRsp(Element rspRoot, STL stl) throws SException {
    return createSetSoapRsp(rspRoot, stl, null);
  }

  /** Makes the response as above, multipart with the attachments when they are given (also when empty). */
  public SOAPMessage createSetSoapRsp(Element rspRoot, STL stl, List<SoapAttachment> attachments) throws SException {
    try {
      Document d = XmlCreator.convertDocument(rspRoot);
      String protocol = SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(soapRq.getSOAPPart().getEnvelope().getNamespaceURI())
          ? SOAPConstants.SOAP_1_1_PROTOCOL : SOAPConstants.SOAP_1_2_PROTOCOL;
      SoapParameter p = new SoapParameter(new SoapEndpoint(httpRq() != null ? httpRq().getRemoteAddr() : null, protocol), action.rspAction(), null,
          soapRqContent().getMsgID(), null, null);
      SoapMessageCreator c = new SoapMessageCreator();
      soapRsp = attachments != null ? c.createSoapAttachment(p, d, attachments.toArray(new SoapAttachment[0])) : c.createSoap(p, d);
      stl.debug("response " + action.rspAction() + " created" + (attachments != null ? " with " + attachments.size() + " attachments" : ""));
      return soapRsp;
    } catch (Exception e) {
      throw new SException(SExceptionInfoSoap.UnableToCreateSoapRq, e.getMessage(), "response of " + action.rqAction(), e);
    }
  }

  /** Makes and sets the response as createSetSoapRsp does. */
  public SOAPMessage createSoapRsp(Element rspRoot, STL stl) throws SException {
    return createSetSoapRsp(rspRoot, stl, null);
  }

  public SOAPMessage createSoapRsp(Element rspRoot, STL stl, List<SoapAttachment> attachments) throws SException {
    return createSetSoapRsp(rspRoot, stl, attachments);
  }

  /** the body root of a request or response message */
  public Element soapBodyRootElemRq(SOAPMessage msg) { return bodyRoot(msg); }
  public Element soapBodyRootElemRsp(SOAPMessage msg) { return bodyRoot(msg); }

  /** the body root of the message; with a namespace or name given, only when it has them, else null */
  public Element soapBodyRootElem(SOAPMessage msg, String ns, String localName) {
    Element e = bodyRoot(msg);
    return e != null && (ns == null || ns.equals(e.getNamespaceURI())) && (localName == null || localName.equals(e.getLocalName())) ? e : null;
  }

  /** the attachments of the message, null when it is no multipart message */
  public List<SoapAttachment> soapAttachements(SOAPMessage msg, STL stl) {
    String[] ct = msg != null ? msg.getMimeHeaders().getHeader("Content-Type") : null;
    if (msg == null || msg.countAttachments() == 0 && (ct == null || !ct[0].toLowerCase().startsWith("multipart/")))
      return null;
    List<SoapAttachment> l = new ArrayList<SoapAttachment>();
    for (Iterator<?> it = msg.getAttachments(); it.hasNext();) {
      AttachmentPart a = (AttachmentPart) it.next();
      try {
        l.add(new SoapAttachment(a.getDataHandler(), a.getContentType(), a.getContentId()));
      } catch (SOAPException e) {
        stl.warn("unreadable attachment " + a.getContentId(), e);
      }
    }
    return l;
  }

  /** the element as UTF-8 XML bytes */
  public ByteBuffer serializeElement(Element e) throws SException {
    try {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      new XmlSerializer().serialize(e, out);
      return ByteBuffer.wrap(out.toByteArray());
    } catch (Exception ex) {
      throw new SException(SExceptionInfoSoap.SoapProcessingFailed, ex.getMessage(), "serializeElement", ex);
    }
  }

  /** the XML in the bytes as a namespace-aware document */
  public Document readXml(ByteBuffer xml) throws SException {
    try {
      byte[] b = new byte[xml.remaining()];
      xml.duplicate().get(b);
      return new XmlReader().read(b);
    } catch (Exception ex) {
      throw new SException(SExceptionInfoSoap.SoapProcessingFailed, ex.getMessage(), "readXml", ex);
    }
  }

  /** the request's WS-Addressing MessageID, or null */
  public String msgID() { return soapRqContent().getMsgID(); }

  /** the request's WS-Addressing ReplyTo address, or null */
  public String replyTo() {
    SOAPHeader h = soapRqHeader();
    org.w3c.dom.NodeList nl = h != null ? h.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "ReplyTo") : null;
    return nl != null && nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : null;
  }

  /** whether the answer goes to a ReplyTo address other than the anonymous one (the caller's connection) */
  public boolean isAsync() {
    String r = replyTo();
    return r != null && !r.isEmpty() && !r.endsWith("/addressing/anonymous") && !r.endsWith("/addressing/none");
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
