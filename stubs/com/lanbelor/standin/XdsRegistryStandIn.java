/*
 * Stand-in for an IHE XDS.b registry, repository, responding gateway and DSUB broker; keeps what is submitted in memory.
 *
 * One HTTP port on 127.0.0.1, one servlet answering every path; SOAP 1.2 (simple or MTOM/XOP), the action from the
 * WS-Addressing header or the action parameter of the Content-Type:
 * ITI-41/42/57/62 submit, update, delete (ITI-80 as ITI-41, both answered as MTOM); ITI-18/38 stored queries; ITI-43/39
 * and RAD-69/75 retrieve; DSUB Notify (kept in a list).
 * A data folder of *.xml ProvideAndRegister / RegisterDocumentSet requests (inline Base64) is submitted at start; its
 * *.dcm DICOM files make it an imaging document source: RAD-69 retrieves them by SOP instance UID.
 */
package com.lanbelor.standin;

import static com.lanbelor.standin.Rim.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsRegistryStandIn {
  public static final String DEFAULT_REPOSITORY_UNIQUE_ID = "1.2.40.0.34.99.7";

  static final String ITI18 = "urn:ihe:iti:2007:RegistryStoredQuery";
  static final String ITI38 = "urn:ihe:iti:2007:CrossGatewayQuery";
  static final String ITI39 = "urn:ihe:iti:2007:CrossGatewayRetrieve";
  static final String ITI41 = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
  static final String ITI42 = "urn:ihe:iti:2007:RegisterDocumentSet-b";
  static final String ITI43 = "urn:ihe:iti:2007:RetrieveDocumentSet";
  static final String ITI80 = "urn:ihe:iti:2015:CrossGatewayDocumentProvide";
  static final String RAD69 = "urn:ihe:rad:2009:RetrieveImagingDocumentSet";
  static final String RAD75 = "urn:ihe:rad:2011:CrossGatewayRetrieveImagingDocumentSet";
  static final String ITI57 = "urn:ihe:iti:2010:UpdateDocumentSet";
  static final String ITI62 = "urn:ihe:iti:2010:DeleteDocumentSet";
  private static final String WSN = "http://docs.oasis-open.org/wsn/b-2";
  private static final String FAULT_ACTION = "http://www.w3.org/2005/08/addressing/soap/fault";
  private static final Pattern ACTION_PARAMETER = Pattern.compile("(?i)(?:^|;)\\s*action\\s*=\\s*\"?([^\";]+)\"?");

  private final int port;
  private final String repositoryUniqueId;
  private final String homeCommunityId;
  private final File dataFolder;
  private final RegistryStore store = new RegistryStore();
  private final StoredQueries queries = new StoredQueries(store);
  private final List<Element> notifications = new CopyOnWriteArrayList<>();
  private Server server;

  /** An answer: body root (null: HTTP 202 without body), attachments by content id for MTOM. */
  private record Reply(int httpStatus, String action, Element body, boolean mtom, Map<String, RegistryStore.Content> parts) {
  }

  /**
   * @param port 0 for a free port
   * @param repositoryUniqueId null for {@value #DEFAULT_REPOSITORY_UNIQUE_ID}
   * @param homeCommunityId null for none; an OID without urn:oid: gets that prefix
   * @param dataFolder null for none; its *.xml submissions are registered at start
   */
  public XdsRegistryStandIn(int port, String repositoryUniqueId, String homeCommunityId, File dataFolder) {
    this.port = port;
    this.repositoryUniqueId = repositoryUniqueId == null || repositoryUniqueId.isBlank() ? DEFAULT_REPOSITORY_UNIQUE_ID
        : repositoryUniqueId;
    this.homeCommunityId = homeCommunityId == null || homeCommunityId.isBlank() ? null
        : homeCommunityId.startsWith("urn:") ? homeCommunityId : "urn:oid:" + homeCommunityId;
    this.dataFolder = dataFolder;
  }

  /** Submits the data folder, then listens on 127.0.0.1; returns the port. */
  public synchronized int start() throws Exception {
    preload();
    server = serve(port, new Endpoint());
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public synchronized void stop() throws Exception {
    if (server != null)
      server.stop();
    server = null;
  }

  /** The wsnt:Notify elements received so far (each a copy in its own document), oldest first. */
  public List<Element> notifications() {
    return List.copyOf(notifications);
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: XdsRegistryStandIn port [repositoryUniqueId [homeCommunityId [dataFolder]]]");
      System.exit(2);
    }
    XdsRegistryStandIn standIn = new XdsRegistryStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
        args.length > 2 ? args[2] : null, args.length > 3 ? new File(args[3]) : null);
    int p = standIn.start();
    System.out.println("XDS stand-in listening on http://127.0.0.1:" + p + "/");
    standIn.server.join();
  }

  private void preload() throws Exception {
    File[] dicom = dataFolder == null ? null : dataFolder.listFiles((d, n) -> n.endsWith(".dcm"));
    for (File f : dicom == null ? new File[0] : dicom)
      try (org.dcm4che3.io.DicomInputStream in = new org.dcm4che3.io.DicomInputStream(new java.io.FileInputStream(f))) {
        in.readFileMetaInformation();
        String sop = in.readDatasetUntilPixelData().getString(org.dcm4che3.data.Tag.SOPInstanceUID);
        store.contents.put(sop, new RegistryStore.Content(java.nio.file.Files.readAllBytes(f.toPath()), "application/dicom"));
      }
    File[] files = dataFolder == null ? null : dataFolder.listFiles((d, n) -> n.endsWith(".xml"));
    if (files == null)
      return;
    Arrays.sort(files);
    for (File f : files) {
      Element root;
      try (InputStream in = new java.io.FileInputStream(f)) {
        root = parse(in).getDocumentElement();
      }
      if ("Envelope".equals(root.getLocalName()))
        root = children(child(root, root.getNamespaceURI(), "Body"), null, null).get(0);
      List<Err> errors = switch (root.getLocalName()) {
        case "ProvideAndRegisterDocumentSetRequest" -> store.provideAndRegister(root, Map.of(), repositoryUniqueId);
        case "SubmitObjectsRequest" -> store.register(root, false, null);
        default -> List.of(new Err("XDSRegistryMetadataError", "not a submission: " + root.getLocalName(), null));
      };
      if (!errors.isEmpty())
        throw new IllegalStateException(f + " is not accepted: " + errors);
    }
  }

  private final class Endpoint extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest rq, HttpServletResponse rsp) throws IOException {
      byte[] body = rq.getInputStream().readAllBytes();
      String messageId = null;
      Reply reply;
      try {
        SOAPMessage msg = readSoap(rq.getContentType(), body);
        Document env = newDocument();
        env.appendChild(env.importNode(msg.getSOAPPart().getEnvelope(), true));
        Map<String, byte[]> attachments = new HashMap<>();
        for (Iterator<?> it = msg.getAttachments(); it.hasNext();) {
          AttachmentPart a = (AttachmentPart) it.next();
          if (a.getContentId() != null)
            attachments.put(a.getContentId().replaceAll("^<|>$", ""), a.getRawContentBytes());
        }
        Element header = child(env.getDocumentElement(), env.getDocumentElement().getNamespaceURI(), "Header");
        Element bodyElement = child(env.getDocumentElement(), env.getDocumentElement().getNamespaceURI(), "Body");
        String action = header == null ? null : text(child(header, WSA, "Action"));
        if (action == null && rq.getContentType() != null) {
          Matcher m = ACTION_PARAMETER.matcher(rq.getContentType());
          action = m.find() ? m.group(1).trim() : null;
        }
        messageId = header == null ? null : text(child(header, WSA, "MessageID"));
        List<Element> roots = bodyElement == null ? List.of() : children(bodyElement, null, null);
        synchronized (XdsRegistryStandIn.this) {
          reply = handle(action, roots.isEmpty() ? null : roots.get(0), attachments);
        }
      } catch (Exception e) {
        reply = fault("env:Receiver", e.toString(), 500);
      }
      write(reply, messageId, rsp);
    }
  }

  private static SOAPMessage readSoap(String contentType, byte[] body) throws Exception {
    MimeHeaders headers = new MimeHeaders();
    headers.addHeader("Content-Type", contentType == null ? "application/soap+xml" : contentType);
    SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL)
        .createMessage(headers, new ByteArrayInputStream(body));
    msg.getSOAPPart().getEnvelope();
    return msg;
  }

  private Reply handle(String action, Element root, Map<String, byte[]> attachments) {
    if (action == null)
      return fault("env:Sender", "no WS-Addressing Action and no action parameter", 400);
    if (action.endsWith("/Notify") || root != null && "Notify".equals(root.getLocalName()) && WSN.equals(root.getNamespaceURI())) {
      if (root != null) {
        Document copy = newDocument();
        copy.appendChild(copy.importNode(root, true));
        notifications.add(copy.getDocumentElement());
      }
      return new Reply(202, null, null, false, Map.of());
    }
    if (root == null)
      return fault("env:Sender", "empty SOAP body", 400);
    Document out = newDocument();
    return switch (action) {
      case ITI41, ITI80 -> new Reply(200, action + "Response", registryResponse(out, store.provideAndRegister(root, attachments, repositoryUniqueId)),
          true, Map.of());
      case ITI42, ITI57 -> simple(action, registryResponse(out, store.register(root, ITI57.equals(action), null)));
      case ITI62 -> simple(action, registryResponse(out, store.delete(root)));
      case ITI18, ITI38 -> simple(action, query(out, root));
      case ITI43, ITI39, RAD69, RAD75 -> retrieve(out, action, root);
      default -> fault("env:Sender", "unsupported action " + action, 400);
    };
  }

  private static Reply simple(String action, Element body) {
    return new Reply(200, action + "Response", body, false, Map.of());
  }

  private static Element registryResponse(Document out, List<Err> errors) {
    Element r = out.createElementNS(RS, "rs:RegistryResponse");
    r.setAttribute("status", errors.isEmpty() ? SUCCESS : FAILURE);
    addErrors(r, errors);
    return r;
  }

  private static void addErrors(Element parent, List<Err> errors) {
    if (errors.isEmpty())
      return;
    Element list = append(parent, RS, "rs:RegistryErrorList");
    // Every Err is reported with Error severity, so highestSeverity is always Error. An XDS
    // registry can also report Warning severity, which this stub never does.
    list.setAttribute("highestSeverity", SEVERITY_ERROR);
    for (Err e : errors) {
      Element x = append(list, RS, "rs:RegistryError");
      x.setAttribute("errorCode", e.code());
      x.setAttribute("codeContext", e.context());
      x.setAttribute("severity", SEVERITY_ERROR);
      if (e.location() != null)
        x.setAttribute("location", e.location());
    }
  }

  /** ITI-18 / ITI-38: AdhocQueryResponse with ObjectRefs or the full objects. */
  private Element query(Document out, Element request) {
    Element response = out.createElementNS(QUERY, "query:AdhocQueryResponse");
    Element option = child(request, QUERY, "ResponseOption");
    // A request without query:ResponseOption is answered with ObjectRefs here, although the ebRS
    // query schema requires that element. Any returnType other than ObjectRef, LeafClass included,
    // gets the full stored objects.
    boolean objectRefs = option == null || "ObjectRef".equals(option.getAttribute("returnType"));
    Element adhocQuery = child(request, RIM, "AdhocQuery");
    List<String> ids;
    try {
      if (adhocQuery == null)
        throw new XdsException("XDSRegistryError", "no rim:AdhocQuery");
      ids = queries.run(adhocQuery);
    } catch (XdsException e) {
      response.setAttribute("status", FAILURE);
      addErrors(response, List.of(e.err));
      append(response, RIM, "rim:RegistryObjectList");
      return response;
    }
    response.setAttribute("status", SUCCESS);
    Element list = append(response, RIM, "rim:RegistryObjectList");
    for (String id : ids) {
      Element e;
      if (objectRefs) {
        e = append(list, RIM, "rim:ObjectRef");
        e.setAttribute("id", id);
      } else
        e = (Element) list.appendChild(out.importNode(store.get(id), true));
      if (homeCommunityId != null && !"Association".equals(e.getLocalName()))
        e.setAttribute("home", homeCommunityId);
    }
    return response;
  }

  /** ITI-43 / ITI-39 / RAD-69 (document requests in study and series requests): the found documents as MTOM attachments. */
  private Reply retrieve(Document out, String action, Element request) {
    Element response = out.createElementNS(XDSB, "xdsb:RetrieveDocumentSetResponse");
    Element registryResponse = append(response, RS, "rs:RegistryResponse");
    List<Err> errors = new ArrayList<>();
    Map<String, RegistryStore.Content> parts = new LinkedHashMap<>();
    org.w3c.dom.NodeList requests = request.getElementsByTagNameNS(XDSB, "DocumentRequest");
    for (int i = 0; i < requests.getLength(); i++) {
      Element rq = (Element) requests.item(i);
      String community = text(child(rq, XDSB, "HomeCommunityId"));
      String repository = text(child(rq, XDSB, "RepositoryUniqueId"));
      String uniqueId = text(child(rq, XDSB, "DocumentUniqueId"));
      RegistryStore.Content content = store.contents.get(uniqueId);
      if (community != null && homeCommunityId != null && !community.equals(homeCommunityId))
        errors.add(new Err("XDSUnknownCommunity", "unknown home community " + community, uniqueId));
      else if (!repositoryUniqueId.equals(repository))
        errors.add(new Err("XDSUnknownRepositoryId", "unknown repository " + repository, uniqueId));
      else if (content == null)
        errors.add(new Err("XDSDocumentUniqueIdError", "unknown document " + uniqueId, uniqueId));
      else {
        Element dr = append(response, XDSB, "xdsb:DocumentResponse");
        String home = community != null ? community : ITI39.equals(action) || RAD75.equals(action) ? homeCommunityId : null;
        if (home != null)
          append(dr, XDSB, "xdsb:HomeCommunityId").setTextContent(home);
        append(dr, XDSB, "xdsb:RepositoryUniqueId").setTextContent(repository);
        append(dr, XDSB, "xdsb:DocumentUniqueId").setTextContent(uniqueId);
        append(dr, XDSB, "xdsb:mimeType").setTextContent(content.mimeType());
        String cid = "doc" + (parts.size() + 1) + "." + UUID.randomUUID() + "@standin";
        append(append(dr, XDSB, "xdsb:Document"), XOP, "xop:Include").setAttribute("href", "cid:" + cid);
        parts.put(cid, content);
      }
    }
    registryResponse.setAttribute("status",
        errors.isEmpty() ? SUCCESS : parts.isEmpty() ? FAILURE : PARTIAL_SUCCESS);
    addErrors(registryResponse, errors);
    return new Reply(200, RAD69.equals(action) ? ITI43 + "Response" : action + "Response", response, true, parts);
  }

  private static Reply fault(String code, String reason, int httpStatus) {
    Document out = newDocument();
    Element fault = out.createElementNS(SOAP12, "env:Fault");
    append(append(fault, SOAP12, "env:Code"), SOAP12, "env:Value").setTextContent(code);
    Element text = append(append(fault, SOAP12, "env:Reason"), SOAP12, "env:Text");
    text.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "en");
    text.setTextContent(reason);
    return new Reply(httpStatus, FAULT_ACTION, fault, false, Map.of());
  }

  private static Element append(Element parent, String ns, String qname) {
    return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(ns, qname));
  }

  /** Writes the reply as SOAP 1.2, simple or MTOM multipart/related. */
  private static void write(Reply reply, String relatesTo, HttpServletResponse rsp) throws IOException {
    rsp.setStatus(reply.httpStatus());
    if (reply.body() == null)
      return;
    Document out = newDocument();
    Element env = (Element) out.appendChild(out.createElementNS(SOAP12, "env:Envelope"));
    env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:env", SOAP12);
    env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsa", WSA);
    Element header = append(env, SOAP12, "env:Header");
    append(header, WSA, "wsa:Action").setTextContent(reply.action());
    append(header, WSA, "wsa:MessageID").setTextContent("urn:uuid:" + UUID.randomUUID());
    if (relatesTo != null)
      append(header, WSA, "wsa:RelatesTo").setTextContent(relatesTo);
    append(env, SOAP12, "env:Body").appendChild(out.importNode(reply.body(), true));
    byte[] xml = serialize(out);
    if (!reply.mtom()) {
      rsp.setContentType("application/soap+xml; charset=UTF-8; action=\"" + reply.action() + "\"");
      rsp.getOutputStream().write(xml);
      return;
    }
    String boundary = "MIMEBoundary_" + UUID.randomUUID().toString().replace("-", "");
    String root = "root." + UUID.randomUUID() + "@standin";
    rsp.setContentType("multipart/related; boundary=\"" + boundary + "\"; type=\"application/xop+xml\"; start=\"<"
        + root + ">\"; start-info=\"application/soap+xml\"; action=\"" + reply.action() + "\"");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    part(b, boundary, "application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"", root, xml);
    for (Map.Entry<String, RegistryStore.Content> p : reply.parts().entrySet()) {
      String mimeType = p.getValue().mimeType();
      part(b, boundary, mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType, p.getKey(),
          p.getValue().bytes());
    }
    b.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    rsp.getOutputStream().write(b.toByteArray());
  }

  private static void part(ByteArrayOutputStream b, String boundary, String contentType, String contentId, byte[] bytes)
      throws IOException {
    b.write(("--" + boundary + "\r\nContent-Type: " + contentType + "\r\nContent-Transfer-Encoding: binary\r\n"
        + "Content-ID: <" + contentId + ">\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    b.write(bytes);
    b.write("\r\n".getBytes(StandardCharsets.US_ASCII));
  }
}
