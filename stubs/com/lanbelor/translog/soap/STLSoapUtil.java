/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.soap;

import com.sun.xml.messaging.saaj.soap.SOAPDocumentImpl;

import java.util.regex.Pattern;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** DOM helpers for SOAP messages. */
public final class STLSoapUtil {

  private STLSoapUtil() {
  }

  /**
   * The element below parent (at any depth) with the namespace (null: any) and local name.
   *
   * @return the element, or null if there is none and errorIfNull is false
   * @throws Exception if errorIfMultiple and there is more than one, or errorIfNull and there is none
   */
  public static Element getSingleElem(String ns, String localName, Element parent, boolean errorIfMultiple,
      boolean errorIfNull) throws Exception {
    Element found = null;
    int count = 0;
    if (parent != null) {
      NodeList all = parent.getElementsByTagNameNS(ns == null ? "*" : ns, localName);
      count = all.getLength();
      found = count > 0 ? (Element) all.item(0) : null;
      // below the raw document element of a SAAJ message (SOAPDocumentImpl.getDocumentElement()) the element is
      // returned as its SAAJ node, the kind the message's importNode gives, so that the two can be joined
      if (found != null && found.getUserData(SOAPDocumentImpl.SAAJ_NODE) instanceof Element)
        found = (Element) found.getUserData(SOAPDocumentImpl.SAAJ_NODE);
    }
    String what = "{" + (ns == null ? "*" : ns) + "}" + localName + " in " + (parent == null ? "null" : localNameOf(parent));
    if (count > 1 && errorIfMultiple) {
      throw new Exception("found " + count + " elements " + what + ", expected one");
    }
    if (found == null && errorIfNull) {
      throw new Exception("no element " + what);
    }
    return found;
  }

  /** The first child element of the SOAP body. */
  public static Element getSingleBodyRootElem(SOAPBody body, boolean errorIfNull) throws Exception {
    Element root = body == null ? null : firstChildElem(body);
    if (root == null && errorIfNull) {
      throw new Exception(body == null ? "SOAP body is null" : "SOAP body has no child element");
    }
    return root;
  }

  /** The first child element of the message's SOAP body. */
  public static Element getSingleBodyRootElem(SOAPMessage msg, boolean errorIfNull) throws Exception {
    if (msg == null) {
      if (errorIfNull) {
        throw new Exception("SOAP message is null");
      }
      return null;
    }
    return getSingleBodyRootElem(msg.getSOAPBody(), errorIfNull);
  }

  /** The first child element whose local name matches the regular expression, or null. */
  public static Element getFistChildElem(Element parent, String nameRegex) {
    if (parent == null) {
      return null;
    }
    Pattern p = Pattern.compile(nameRegex);
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && p.matcher(localNameOf(n)).matches()) {
        return (Element) n;
      }
    }
    return null;
  }

  private static Element firstChildElem(Element parent) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return (Element) n;
      }
    }
    return null;
  }

  /** Local name, also for nodes created without namespace support. */
  private static String localNameOf(Node n) {
    String name = n.getLocalName();
    if (name == null) {
      name = n.getNodeName();
      int colon = name.indexOf(':');
      if (colon >= 0) {
        name = name.substring(colon + 1);
      }
    }
    return name;
  }
}
