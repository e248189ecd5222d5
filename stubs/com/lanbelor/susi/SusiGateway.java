/* Stand-in for the host program that loads the handler plug-ins (com.lanbelor.susi): reads one XML
 * configuration, creates its objects and handlers, serves its services over HTTP with Jetty and runs each
 * request through the service's handler stack. Start: java com.lanbelor.susi.SusiGateway <config.xml> */
package com.lanbelor.susi;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.susi.core.resource.community.CommunitiesCfgImpl;
import com.lanbelor.susi.core.resource.community.CommunityCfgImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.soap.STLSoap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the configuration tree once at construction. Then start binds one Jetty connector and
 * registers a servlet for each active top-level service at its path. Each request gets a fresh
 * transaction log with a random context id, becomes a transaction, and runs through the service's
 * handler stack. The outcome is written back unless a handler has already committed the response.
 */
public class SusiGateway {

  private static final String WSA_NS = "http://www.w3.org/2005/08/addressing";

  private final CodeObject root;
  private Server server;
  private int port;

  public SusiGateway(File cfg) throws Exception {
    // the XML security library (canonicalisation, used to serialise documents) must be set up once
    org.apache.xml.security.Init.init();
    this.root = load(cfg);
  }

  /**
   * Reads the configuration: every element becomes a config object (the class its "class" attribute names,
   * else by element name: service, handler, wse, item, communities, community, or a plain object), its XML attributes and <attr
   * name value> children its attributes. When the tree is built, each object is initialised, children first.
   */
  public static CodeObject load(File cfg) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Element e = f.newDocumentBuilder().parse(cfg).getDocumentElement();
    List<CodeObject> all = new ArrayList<CodeObject>();
    CodeObject root = create(e, null, all);
    if (root.getAttrVal("cfgDir") == null)
      root.setAttribute("cfgDir", cfg.getAbsoluteFile().getParent());
    SSysCfgImpl.instance().cfgDir(new File(root.getAttrVal("cfgDir")));
    // Objects are added in document order, parents before children, so walking backwards
    // initializes every child before its parent.
    for (int i = all.size() - 1; i >= 0; i--)
      all.get(i).afterInitCS();
    return root;
  }

  private static CodeObject create(Element e, CodeObject parent, List<CodeObject> all) throws CodeSystemException {
    String name = e.getLocalName();
    String cls = e.getAttribute("class");
    CodeObject o;
    try {
      if (name.equals("handler"))
        o = new SusiHandler();
      else if (!cls.isEmpty())
        o = (CodeObject) Class.forName(cls).getDeclaredConstructor().newInstance();
      else if (name.equals("service"))
        o = new SusiService();
      else if (name.equals("wse"))
        o = new WSEImpl();
      else if (name.equals("item"))
        o = new CodeItem();
      else if (name.equals("communities"))
        o = new CommunitiesCfgImpl();
      else if (name.equals("community"))
        o = new CommunityCfgImpl();
      else
        o = new CodeObject();
    } catch (ReflectiveOperationException | ClassCastException ex) {
      throw new CodeSystemException("unable to create '" + cls + "' for <" + name + ">", ex);
    }
    boolean hasChildElements = false;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      hasChildElements |= n instanceof Element;
    // A value attribute wins; otherwise only an element without child elements takes its trimmed
    // text as value.
    String value = e.hasAttribute("value") ? e.getAttribute("value") : hasChildElements ? null : e.getTextContent().trim();
    o.init(name, e.hasAttribute("key") ? e.getAttribute("key") : null, value, parent);
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
      o.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    if (parent != null)
      parent.addChild(o);
    all.add(o);
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element))
        continue;
      Element c = (Element) n;
      // attr children are applied after the XML attributes, so they override one of the same name.
      if (c.getLocalName().equals("attr"))
        o.setAttribute(c.getAttribute("name"), c.hasAttribute("value") ? c.getAttribute("value") : c.getTextContent().trim());
      else
        create(c, o, all);
    }
    return o;
  }

  /** Serves every configured service on the port of the root's "port" attribute (0: a free port). */
  public int start() throws Exception {
    server = new Server();
    ServerConnector con = new ServerConnector(server);
    con.setHost(root.getAttrVal("host", "127.0.0.1"));
    con.setPort(root.getAttrValInt("port", 8080));
    server.addConnector(con);
    ServletContextHandler ctx = new ServletContextHandler();
    ctx.setContextPath("/");
    for (Iterator<CodeObject> it = root.getChilds().iterator(); it.hasNext();) {
      CodeObject c = it.next();
      if (c instanceof SusiService && c.isActive())
        ctx.addServlet(new ServletHolder(new ServiceServlet((SusiService) c)), ((SusiService) c).path());
    }
    server.setHandler(ctx);
    server.start();
    port = con.getLocalPort();
    return port;
  }

  /** The configuration's root object. */
  public CodeObject root() {
    return root;
  }

  public int port() {
    return port;
  }

  public void stop() throws Exception {
    if (server != null)
      server.stop();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: SusiGateway <configuration.xml>");
      System.exit(2);
    }
    SusiGateway gw = new SusiGateway(new File(args[0]));
    int port = gw.start();
    System.out.println("SusiGateway listening on " + gw.root.getAttrVal("host", "127.0.0.1") + ":" + port);
    gw.server.join();
  }

  /** The SOAP action of a request: WS-Addressing Action, else the action parameter of the content type, else the SOAPAction header. */
  static String soapAction(SOAPMessage rq, HttpServletRequest req) throws SOAPException {
    SOAPHeader h = rq.getSOAPHeader();
    NodeList nl = h != null ? h.getElementsByTagNameNS(WSA_NS, "Action") : null;
    if (nl != null && nl.getLength() > 0)
      return nl.item(0).getTextContent().trim();
    String ct = String.valueOf(req.getContentType());
    int i = ct.indexOf("action=");
    if (i >= 0)
      return ct.substring(i + 7).split(";")[0].replace("\"", "").trim();
    String a = req.getHeader("SOAPAction");
    return a != null ? a.replace("\"", "").trim() : "";
  }

  /**
   * The response as the handlers get it: a handler that sets another response in the transaction data has taken this
   * one over (e.g. to write it from a thread of its own); the request then ends when it closes its output.
   */
  private static class TakenOverResponse extends javax.servlet.http.HttpServletResponseWrapper {

    private final java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
    private javax.servlet.ServletOutputStream out;

    TakenOverResponse(HttpServletResponse rsp) {
      super(rsp);
    }

    @Override
    public synchronized javax.servlet.ServletOutputStream getOutputStream() throws IOException {
      if (out == null) {
        javax.servlet.ServletOutputStream real = super.getOutputStream();
        out = new javax.servlet.ServletOutputStream() {
          @Override
          public void write(int b) throws IOException {
            real.write(b);
          }

          @Override
          public void write(byte[] b, int off, int len) throws IOException {
            real.write(b, off, len);
          }

          @Override
          public void flush() throws IOException {
            real.flush();
          }

          @Override
          public void close() throws IOException {
            real.close();
            closed.countDown();
          }

          @Override
          public boolean isReady() {
            return real.isReady();
          }

          @Override
          public void setWriteListener(javax.servlet.WriteListener l) {
            real.setWriteListener(l);
          }
        };
      }
      return out;
    }

    void awaitClosed(STLSoap stl) {
      try {
        if (!closed.await(120, java.util.concurrent.TimeUnit.SECONDS))
          stl.warn("the response taken over by a handler was not closed in time");
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private static class ServiceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private final SusiService service;

    ServiceServlet(SusiService service) {
      this.service = service;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
      STLSoap stl = new STLSoap();
      stl.contextID(UUID.randomUUID().toString());
      try {
        if (service.isSoap())
          serveSoap(req, rsp, stl);
        else
          serveHttp(req, rsp, stl);
      } catch (SException | SOAPException e) {
        stl.error("request to " + service.buildCfgHierarchyInfo() + " failed", e);
        if (!rsp.isCommitted())
          rsp.sendError(e instanceof SOAPException ? 400 : 500, e.getMessage());
      }
    }

    private void serveSoap(HttpServletRequest req, HttpServletResponse rsp, STLSoap stl) throws IOException, SOAPException, SException {
      String ct = req.getContentType();
      SOAPMessage rq = SusiSoapClient.readSoap(ct, new ByteArrayInputStream(req.getInputStream().readAllBytes()));
      String action = soapAction(rq, req);
      stl.info("SOAP request " + action + " to " + service.buildCfgHierarchyInfo());
      TakenOverResponse own = new TakenOverResponse(rsp);
      SusiSoapTransactionData data = new SusiSoapTransactionData(req, own, rq, action, ct != null && ct.toLowerCase().startsWith("multipart/"));
      SusiSoapTransactionInstance trans = (SusiSoapTransactionInstance) service.createTransactionInstance(data, stl);
      // the security layer keeps the SAML assertions of the WS-Security header for the handlers
      if (trans instanceof SusiSoapSecurityTransactionInstance && ((SusiSoapSecurityTransactionInstance) trans).assertionElements4WSE(null) != null)
        ((SusiSoapSecurityTransactionInstance) trans).assertionContainerNN();
      service.handlerStack().run(trans);
      // A handler that swapped in another response owns this one; wait up to 120 seconds for it to
      // close it.
      if (data.httpRsp() != own)
        own.awaitClosed(stl);
      boolean failed = trans.hasExceptions() && !trans.exceptionsHandled()
          || trans.failed() && data.soapRspMessage() == null && trans.hasPartialExceptions() && !trans.partialExceptionsHandled();
      SOAPMessage out = failed ? service.errorResponse(trans) : data.soapRspMessage();
      if (rsp.isCommitted())
        return;
      // No response message, or an empty response on success, is answered with 202 and no body.
      if (out == null || (data.isEmptySoapResponse() && !failed)) {
        rsp.setStatus(HttpServletResponse.SC_ACCEPTED);
        return;
      }
      if (out.saveRequired() || data.forceRspSaveChanges())
        out.saveChanges();
      String[] outCt = out.getMimeHeaders().getHeader("Content-Type");
      // A SOAP fault in the body gives status 500.
      rsp.setStatus(out.getSOAPBody().hasFault() ? 500 : 200);
      rsp.setContentType(outCt != null ? outCt[0] : "text/xml; charset=utf-8");
      out.writeTo(rsp.getOutputStream());
    }

    private void serveHttp(HttpServletRequest req, HttpServletResponse rsp, STLSoap stl) throws IOException, SException {
      stl.info("HTTP " + req.getMethod() + " " + req.getRequestURI() + " to " + service.buildCfgHierarchyInfo());
      SusiTransactionInstanceImpl trans = service.createTransactionInstance(new SusiTransactionDataImpl(req, rsp), stl);
      service.handlerStack().run(trans);
      if (trans.hasExceptions() && !rsp.isCommitted())
        rsp.sendError(500, trans.exceptions().get(0).getMessage());
    }
  }
}
