/* Stand-in for the maker's XML reader (com.lanbelor.xml); written from the callers. */
package com.lanbelor.xml.reader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Reads XML into a namespace-aware DOM document; external entities and DTDs are not loaded. */
public class XmlReader {

  public XmlReader() {
  }

  public Document read(String xml) throws ParserConfigurationException, SAXException, IOException {
    return read(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  public Document read(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
    return newBuilder().parse(new ByteArrayInputStream(xml));
  }

  public Document read(InputStream xml) throws ParserConfigurationException, SAXException, IOException {
    return newBuilder().parse(xml);
  }

  /** A namespace-aware builder that does not resolve external entities. */
  private static DocumentBuilder newBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    f.setXIncludeAware(false);
    f.setExpandEntityReferences(false);
    return f.newDocumentBuilder();
  }
}
