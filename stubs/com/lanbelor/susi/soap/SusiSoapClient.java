/* Stand-in for the host framework's SOAP client (com.lanbelor.susi): posts a SOAP message (simple or
 * multipart) over HTTP to a configured endpoint and reads its answer. */
package com.lanbelor.susi.soap;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SusiSoapClient {

  private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

  private final WSE wse;
  private final Element[] assertions;
  private final STL stl;

  private SOAPMessage lastRq;

  public SusiSoapClient(WSE wse, Element[] assertions, STL stl) {
    this.wse = wse;
    this.assertions = assertions;
    this.stl = stl;
  }

  /** a client within a transaction (whose data the client does not change) */
  public SusiSoapClient(WSE wse, Element[] securityTokens, STLSoap stl, SusiSoapTransactionData data) {
    this(wse, securityTokens, stl);
  }

  /** Sends the element as the body of a SOAP 1.2 message (with WS-Addressing headers when wsAddressing). */
  public SoapRsp processSoap(Element body, String soapAction, boolean wsAddressing) throws SException {
    return call(message(body, wsAddressing ? soapAction : null, null), soapAction);
  }

  /** Sends the element as the body of a SOAP 1.2 message; a failure is thrown with the given error info. */
  public SoapRsp processSoap(Element body, String soapAction, SExceptionInfo errorInfo) throws SException {
    try {
      return call(message(body, soapAction, null), soapAction);
    } catch (SException e) {
      throw new SException(errorInfo, e.getMessage(), String.valueOf(wse), e);
    }
  }

  /** Sends the element as the body of an MTOM message with the attachments. */
  public SoapRsp processSoapMultipart(Element body, String soapAction, List<SoapAttachment> attachments) throws SException {
    return call(message(body, soapAction, attachments != null ? attachments : new ArrayList<SoapAttachment>()), soapAction);
  }

  /** the last request sent, or null */
  public SOAPMessage lastRq() {
    return lastRq;
  }

  private SOAPMessage message(Element body, String action, List<SoapAttachment> attachments) throws SException {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Document d = f.newDocumentBuilder().newDocument();
      d.appendChild(d.importNode(body, true));
      SoapParameter p = new SoapParameter(new SoapEndpoint(wse.url(), SOAPConstants.SOAP_1_2_PROTOCOL), action, null, null, null, null);
      SoapMessageCreator c = new SoapMessageCreator();
      return attachments != null ? c.createSoapAttachment(p, d, attachments.toArray(new SoapAttachment[0])) : c.createSoap(p, d);
    } catch (Exception e) {
      throw new SException(SExceptionInfoSoap.UnableToCreateSoapRq, e.getMessage(), String.valueOf(wse), e);
    }
  }

  /** Sends the message with this SOAP action; the assertions, if any, go into a WS-Security header. */
  public SoapRsp call(SOAPMessage rq, String soapAction) throws SException {
    try {
      if (assertions != null && assertions.length > 0) {
        SOAPHeader h = rq.getSOAPHeader() != null ? rq.getSOAPHeader() : rq.getSOAPPart().getEnvelope().addHeader();
        SOAPHeaderElement sec = h.addHeaderElement(rq.getSOAPPart().getEnvelope().createName("Security", "wsse", WSSE_NS));
        for (Element a : assertions)
          sec.appendChild(sec.getOwnerDocument().importNode(a, true));
      }
      lastRq = rq;
      if (rq.saveRequired())
        rq.saveChanges();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      rq.writeTo(out);
      String ct = rq.getMimeHeaders().getHeader("Content-Type")[0];
      boolean soap12 = ct.contains("application/soap+xml");
      stl.debug("send " + soapAction + " to " + wse);
      HttpURLConnection con = (HttpURLConnection) new URL(wse.url()).openConnection();
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setConnectTimeout(10000);
      con.setReadTimeout(120000);
      con.setRequestProperty("Content-Type", soap12 && !ct.contains("action=") ? ct + "; action=\"" + soapAction + "\"" : ct);
      if (!soap12)
        con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
      try (OutputStream os = con.getOutputStream()) {
        out.writeTo(os);
      }
      int code = con.getResponseCode();
      InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
      byte[] body = in != null ? in.readAllBytes() : new byte[0];
      stl.debug("answer of " + wse + ": HTTP " + code + ", " + body.length + " bytes");
      if (body.length == 0) {
        if (code >= 400)
          throw new IOException("HTTP " + code + " from " + wse.url());
        return new SoapRsp(null);
      }
      return new SoapRsp(readSoap(con.getContentType(), new ByteArrayInputStream(body)));
    } catch (IOException | SOAPException | RuntimeException e) {
      throw new SException(SExceptionInfoSoap.UnableToProcessSoapRq, e.getMessage(), String.valueOf(wse), e);
    }
  }

  /** A SOAP 1.1 or 1.2 message, simple or multipart, from its content type and bytes. */
  public static SOAPMessage readSoap(String contentType, InputStream in) throws IOException, SOAPException {
    MimeHeaders mh = new MimeHeaders();
    mh.addHeader("Content-Type", contentType != null ? contentType : "text/xml");
    SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(mh, in);
    msg.getSOAPPart().getEnvelope();
    // parse all MIME parts now: handlers may read the attachments on their own threads while the message is sent on
    msg.countAttachments();
    return msg;
  }
}
