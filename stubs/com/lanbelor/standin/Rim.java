/*
 * Stand-in for an IHE XDS.b registry, repository, responding gateway and DSUB broker; keeps what is submitted in memory.
 * This file: namespaces, XDS identifiers, the registry error type and small DOM helpers.
 */
package com.lanbelor.standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the ebRIM, query and transport namespace URIs, the status, association and scheme
 * identifiers, and the registry error record. It also has namespace-aware DOM helpers that build,
 * parse, serialize and edit registry objects: named lookups match both namespace and local name,
 * and inserted slots and classifications go ahead of the later children.
 */
final class Rim {
  private Rim() {
  }

  static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
  static final String RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
  static final String QUERY = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
  static final String LCM = "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0";
  static final String XDSB = "urn:ihe:iti:xds-b:2007";
  static final String XOP = "http://www.w3.org/2004/08/xop/include";
  static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
  static final String WSA = "http://www.w3.org/2005/08/addressing";

  static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
  static final String DEPRECATED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
  static final String SUCCESS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
  static final String FAILURE = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
  static final String PARTIAL_SUCCESS = "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess";
  static final String SEVERITY_ERROR = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error";

  static final String HAS_MEMBER = "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember";
  static final String RPLC = "urn:ihe:iti:2007:AssociationType:RPLC";
  static final String XFRM_RPLC = "urn:ihe:iti:2007:AssociationType:XFRM_RPLC";
  static final String UPDATE_STATUS = "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus";

  static final String SUBMISSION_SET_NODE = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
  static final String FOLDER_NODE = "urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";
  static final String DOC_PATIENT_ID = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
  static final String DOC_UNIQUE_ID = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
  static final String SS_PATIENT_ID = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";
  static final String SS_UNIQUE_ID = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
  static final String FOLDER_PATIENT_ID = "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a";
  static final String REFERENCE_ID_LIST = "urn:ihe:iti:xds:2013:referenceIdList";

  /** What a stored top-level registry object is. */
  enum Kind { DOCUMENT, SUBMISSION_SET, FOLDER, ASSOCIATION, CLASSIFICATION }

  /** One rs:RegistryError. */
  record Err(String code, String context, String location) {
  }

  /** A request that fails with registry errors. */
  static final class XdsException extends Exception {
    private static final long serialVersionUID = 1L;
    final transient Err err;

    XdsException(String code, String context) {
      super(code + ": " + context);
      this.err = new Err(code, context, null);
    }
  }

  /** A started Jetty server on 127.0.0.1 (port 0: a free one) whose servlet answers every path. */
  static Server serve(int port, HttpServlet servlet) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(servlet), "/*");
    server.setHandler(context);
    server.start();
    return server;
  }

  static Document newDocument() {
    try {
      return factory().newDocumentBuilder().newDocument();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static Document parse(InputStream in) throws Exception {
    return factory().newDocumentBuilder().parse(in);
  }

  private static DocumentBuilderFactory factory() {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f;
  }

  static byte[] serialize(Node node) {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      t.transform(new DOMSource(node), new StreamResult(out));
      return out.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The element children of parent with this name (any name when local is null). */
  static List<Element> children(Element parent, String ns, String local) {
    List<Element> out = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element e && (local == null || local.equals(e.getLocalName()) && ns.equals(e.getNamespaceURI())))
        out.add(e);
    return out;
  }

  static Element child(Element parent, String ns, String local) {
    List<Element> l = children(parent, ns, local);
    return l.isEmpty() ? null : l.get(0);
  }

  static String text(Element e) {
    return e == null ? null : e.getTextContent().trim();
  }

  /** The values of the slot of this name directly under obj. */
  static List<String> slot(Element obj, String name) {
    List<String> values = new ArrayList<>();
    for (Element s : children(obj, RIM, "Slot"))
      if (name.equals(s.getAttribute("name"))) {
        Element vl = child(s, RIM, "ValueList");
        if (vl != null)
          for (Element v : children(vl, RIM, "Value"))
            values.add(v.getTextContent().trim());
      }
    return values;
  }

  static String firstSlot(Element obj, String name) {
    List<String> v = slot(obj, name);
    return v.isEmpty() ? null : v.get(0);
  }

  /** Replaces (or adds, after the other slots) the single-valued slot of this name. */
  static void setSlot(Element obj, String name, String value) {
    // Every slot of this name is removed first, so duplicates collapse into one single-valued
    // slot.
    for (Element s : children(obj, RIM, "Slot"))
      if (name.equals(s.getAttribute("name")))
        obj.removeChild(s);
    Document d = obj.getOwnerDocument();
    Element s = d.createElementNS(RIM, qname(obj, "Slot"));
    s.setAttribute("name", name);
    Element vl = (Element) s.appendChild(d.createElementNS(RIM, qname(obj, "ValueList")));
    vl.appendChild(d.createElementNS(RIM, qname(obj, "Value"))).setTextContent(value);
    // A null from firstChildNotIn makes insertBefore append at the end.
    obj.insertBefore(s, firstChildNotIn(obj, "Slot"));
  }

  /** Adds a copy of a (top-level) classification into the object it classifies, where ebRIM puts it. */
  static void nestClassification(Element obj, Element classification) {
    Element copy = (Element) obj.getOwnerDocument().importNode(classification, true);
    obj.insertBefore(copy, firstChildNotIn(obj, "Slot", "Name", "Description", "VersionInfo", "Classification"));
  }

  private static Node firstChildNotIn(Element obj, String... names) {
    for (Element e : children(obj, null, null)) {
      boolean in = false;
      for (String n : names)
        in |= n.equals(e.getLocalName()) && RIM.equals(e.getNamespaceURI());
      if (!in)
        return e;
    }
    return null;
  }

  private static String qname(Element like, String local) {
    // Uses the object's own prefix for ebRIM elements, else "rim".
    return like.getPrefix() == null || !RIM.equals(like.getNamespaceURI()) ? "rim:" + local : like.getPrefix() + ":" + local;
  }

  /** The value of the ExternalIdentifier with this identification scheme, or null. */
  static String externalId(Element obj, String scheme) {
    for (Element x : children(obj, RIM, "ExternalIdentifier"))
      if (scheme.equals(x.getAttribute("identificationScheme")))
        return x.getAttribute("value");
    return null;
  }

  /** The logical id (the id when there is no lid). */
  static String lid(Element obj) {
    String lid = obj.getAttribute("lid");
    // getAttribute gives an empty string for a missing lid, which selects the id.
    return lid.isEmpty() ? obj.getAttribute("id") : lid;
  }
}
