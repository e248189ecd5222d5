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
import com.lanbelor.xml.creation.XmlCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;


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
  private boolean streaming;
  private InputStream streamingIn;
  private String streamingBoundary;
  private com.lanbelor.susi.soap.msg.FileContainerStreamHandler fileContainer;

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

  /**
   * Streams the answer: a multipart answer is read only up to its SOAP part; the stream then stands at the
   * headers of its first attachment (getStreamingInputstream), each part ending at the boundary
   * (getStreamingBoundary).
   */
  public void setInputstreaming() {
    streaming = true;
  }

  /** the rest of a streamed answer (its attachments), empty where it had none */
  public InputStream getStreamingInputstream() {
    return streamingIn;
  }

  /** the MIME boundary of a streamed answer, or null */
  public String getStreamingBoundary() {
    return streamingBoundary;
  }

  /** The first attachment of the answer goes into the handler's file (and not into the returned message). */
  public void setFileContainerStreamHandler(com.lanbelor.susi.soap.msg.FileContainerStreamHandler handler) {
    fileContainer = handler;
  }

  /** the last request sent, or null */
  public SOAPMessage lastRq() {
    return lastRq;
  }

  private SOAPMessage message(Element body, String action, List<SoapAttachment> attachments) throws SException {
    try {
      Document d = XmlCreator.convertDocument(body);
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
      for (java.util.Map.Entry<String, com.lanbelor.config.interfaces.WSEConnectProperty> p : wse.connectionProperties().connectProperties().entrySet())
        if (p.getValue().active())
          con.setRequestProperty(p.getValue().key(), p.getValue().value(rq, stl));
      try (OutputStream os = con.getOutputStream()) {
        out.writeTo(os);
      }
      int code = con.getResponseCode();
      InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
      String rspCt = con.getContentType();
      if ((streaming || fileContainer != null) && in != null && rspCt != null && rspCt.toLowerCase().startsWith("multipart/"))
        return new SoapRsp(readRootPart(rspCt, in));
      byte[] body = in != null ? in.readAllBytes() : new byte[0];
      stl.debug("answer of " + wse + ": HTTP " + code + ", " + body.length + " bytes");
      if (body.length == 0) {
        if (code >= 400)
          throw new IOException("HTTP " + code + " from " + wse.url());
        return new SoapRsp(null);
      }
      return new SoapRsp(readSoap(con.getContentType(), new ByteArrayInputStream(body)));
    } catch (Exception e) {
      throw new SException(SExceptionInfoSoap.UnableToProcessSoapRq, e.getMessage(), String.valueOf(wse), e);
    }
  }

  /** the SOAP part of a multipart answer; the stream is kept for the attachments (or the first goes to the file container) */
  private SOAPMessage readRootPart(String contentType, InputStream in) throws Exception {
    streamingBoundary = new javax.mail.internet.ContentType(contentType).getParameter("boundary");
    java.io.BufferedInputStream bin = new java.io.BufferedInputStream(in);
    MyMimeBodyPartInputStream preamble = new MyMimeBodyPartInputStream(bin, ("--" + streamingBoundary).getBytes("UTF-8"));
    // the first delimiter opens the stream, or follows a preamble
    bin.mark(streamingBoundary.length() + 4);
    byte[] start = bin.readNBytes(streamingBoundary.length() + 2);
    if (new String(start, "UTF-8").equals("--" + streamingBoundary)) {
      for (int c = bin.read(); c != '\n' && c != -1; c = bin.read())
        ;
    } else {
      bin.reset();
      preamble.readAllBytes();
    }
    javax.mail.internet.InternetHeaders h = new javax.mail.internet.InternetHeaders(bin);
    MyMimeBodyPartInputStream root = new MyMimeBodyPartInputStream(bin, ("--" + streamingBoundary).getBytes("UTF-8"));
    byte[] env = root.readAllBytes();
    String type = new javax.mail.internet.ContentType(h.getHeader("Content-Type", null)).getParameter("type");
    SOAPMessage msg = readSoap(type != null ? type : new String(env, "UTF-8").contains(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE)
        ? "application/soap+xml" : "text/xml", new ByteArrayInputStream(env));
    streamingIn = root.finalBoundaryFound ? new ByteArrayInputStream(new byte[0]) : bin;
    if (fileContainer != null && !root.finalBoundaryFound) {
      new javax.mail.internet.InternetHeaders(bin);
      try (OutputStream f = new java.io.FileOutputStream(fileContainer.file())) {
        new MyMimeBodyPartInputStream(bin, ("--" + streamingBoundary).getBytes("UTF-8")).transferTo(f);
      }
      bin.close();
    }
    return msg;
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
