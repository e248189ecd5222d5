/* Stand-in for the maker's XML document creation utilities (com.lanbelor.xml); written from the callers. */
package com.lanbelor.xml.creation;

import com.lanbelor.xml.reader.XmlReader;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class XmlCreator {

  private XmlCreator() {
  }

  /** The namespace-aware DOM document of the XML bytes. */
  public static Document createDocument(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
    return new XmlReader().read(xml);
  }

  /** The namespace-aware DOM document of the XML stream. */
  public static Document createDocument(java.io.InputStream xml) throws ParserConfigurationException, SAXException, IOException {
    return createDocument(xml.readAllBytes());
  }

  /** a new document with a copy of the element as its root */
  public static Document convertDocument(org.w3c.dom.Element e) throws ParserConfigurationException {
    javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document d = f.newDocumentBuilder().newDocument();
    d.appendChild(d.importNode(e, true));
    return d;
  }

  /** A new namespace-aware DOM document with an empty root element of that name in that namespace. */
  public static Document createDocumentWithNS(String rootLocalName, String namespaceUri) throws ParserConfigurationException {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document d = f.newDocumentBuilder().newDocument();
    d.appendChild(d.createElementNS(namespaceUri, rootLocalName));
    return d;
  }
}
