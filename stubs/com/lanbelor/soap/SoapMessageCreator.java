/* Stand-in for the maker's SOAP message creation (com.lanbelor.soap); written from the callers. */
package com.lanbelor.soap;

import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds a SOAP message (SAAJ) around the root element of a DOM document: WS-Addressing headers (Action,
 * MessageID, RelatesTo, ReplyTo) and further header elements from the SoapParameter, as a simple SOAP message or as an
 * MTOM/XOP multipart message with attachments.
 */
public class SoapMessageCreator {

  private static final String WSA_NS = "http://www.w3.org/2005/08/addressing";

  public SoapMessageCreator() {
  }

  /** A simple SOAP message with the document's root element as body. */
  public SOAPMessage createSoap(SoapParameter param, Document body) throws SOAPException {
    MessageFactory mf = MessageFactory.newInstance(protocol(param));
    SOAPMessage msg = mf.createMessage();
    SOAPEnvelope env = msg.getSOAPPart().getEnvelope();
    SOAPHeader header = msg.getSOAPHeader() != null ? msg.getSOAPHeader() : env.addHeader();
    addAddressing(env, header, param);
    if (param.headerElements() != null)
      for (Element e : param.headerElements())
        header.appendChild(msg.getSOAPPart().importNode(e, true));
    if (body != null && body.getDocumentElement() != null)
      msg.getSOAPBody().appendChild(msg.getSOAPPart().importNode(body.getDocumentElement(), true));
    msg.saveChanges();
    return msg;
  }

  /** A multipart/related (MTOM/XOP) SOAP message with the attachments as further parts; multipart also without attachments. */
  public SOAPMessage createSoapAttachment(SoapParameter param, Document body, SoapAttachment[] attachments) throws SOAPException {
    List<SoapAttachment> parts = new ArrayList<SoapAttachment>();
    for (SoapAttachment a : attachments != null ? attachments : new SoapAttachment[0])
      if (!place(body, a))
        parts.add(a);
    SOAPMessage simple = createSoap(param, body);
    boolean soap12 = SOAPConstants.SOAP_1_2_PROTOCOL.equals(protocol(param));
    String soapType = soap12 ? "application/soap+xml" : "text/xml";
    String boundary = "MIMEBoundary_" + UUID.randomUUID().toString().replace("-", "");
    String rootId = "<root." + UUID.randomUUID() + "@susi>";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      out.write(("--" + boundary + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"" + soapType
          + "\"\r\nContent-Transfer-Encoding: binary\r\nContent-ID: " + rootId + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      simple.writeTo(out);
      out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    } catch (IOException e) {
      throw new SOAPException("unable to write the SOAP envelope", e);
    }
    MimeHeaders mh = new MimeHeaders();
    mh.addHeader("Content-Type", "multipart/related; type=\"application/xop+xml\"; boundary=\"" + boundary + "\"; start=\""
        + rootId + "\"; start-info=\"" + soapType + "\"");
    SOAPMessage msg;
    try {
      msg = MessageFactory.newInstance(protocol(param)).createMessage(mh, new ByteArrayInputStream(out.toByteArray()));
    } catch (IOException e) {
      throw new SOAPException("unable to create the multipart SOAP message", e);
    }
    for (SoapAttachment a : parts) {
      AttachmentPart ap = msg.createAttachmentPart(a.getAttachment());
      if (a.getMimeType() != null)
        ap.setContentType(a.getMimeType());
      if (a.getContentID() != null)
        ap.setContentId(a.getContentID());
      msg.addAttachmentPart(ap);
    }
    msg.saveChanges();
    return msg;
  }

  /**
   * Adds the attachment's element to its parent element (the one whose DocumentUniqueId is the content id): an
   * xop:Include, or the Base64 content when inline. True where the attachment is inline (it needs no MIME part).
   */
  private static boolean place(Document body, SoapAttachment a) throws SOAPException {
    if (a.getElementName() == null || body == null)
      return false;
    String id = a.getContentID().replaceAll("^<|>$", "");
    NodeList parents = body.getElementsByTagNameNS(a.getParentNs(), a.getParentElementName());
    for (int i = 0; i < parents.getLength(); i++) {
      Element p = (Element) parents.item(i);
      NodeList uid = p.getElementsByTagNameNS(a.getParentNs(), "DocumentUniqueId");
      if (uid.getLength() == 0 || !id.equals(uid.item(0).getTextContent().trim()))
        continue;
      Element d = (Element) p.appendChild(body.createElementNS(a.getParentNs(), a.getElementName()));
      if (!a.isInline()) {
        Element inc = (Element) d.appendChild(body.createElementNS("http://www.w3.org/2004/08/xop/include", "xop:Include"));
        inc.setAttribute("href", "cid:" + id);
        return false;
      }
      try (java.io.InputStream in = a.getAttachment().getInputStream()) {
        d.setTextContent(java.util.Base64.getEncoder().encodeToString(in.readAllBytes()));
      } catch (IOException e) {
        throw new SOAPException("unable to read attachment " + id, e);
      }
      return true;
    }
    return false;
  }

  private static String protocol(SoapParameter param) {
    String p = param.endpoint().protocol();
    return p != null ? p : SOAPConstants.SOAP_1_2_PROTOCOL;
  }

  private static void addAddressing(SOAPEnvelope env, SOAPHeader header, SoapParameter param) throws SOAPException {
    if (param.action() != null) {
      SOAPHeaderElement action = header.addHeaderElement(env.createName("Action", "wsa", WSA_NS));
      action.setMustUnderstand(true);
      action.setTextContent(param.action());
    }
    header.addHeaderElement(env.createName("MessageID", "wsa", WSA_NS))
        .setTextContent(param.messageID() != null ? param.messageID() : "urn:uuid:" + UUID.randomUUID());
    if (param.relatesTo() != null)
      header.addHeaderElement(env.createName("RelatesTo", "wsa", WSA_NS)).setTextContent(param.relatesTo());
    if (param.replyTo() != null)
      header.addHeaderElement(env.createName("ReplyTo", "wsa", WSA_NS)).addChildElement("Address", "wsa", WSA_NS)
          .setTextContent(param.replyTo());
  }
}
