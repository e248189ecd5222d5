/* Stand-in for the maker's XML serializer (com.lanbelor.xml); written from the callers. */
package com.lanbelor.xml.writer;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Writes a DOM document or element as UTF-8 XML (with XML declaration, not indented). */
public class XmlSerializer {

  private static final String ENCODING = "UTF-8";
  private final String encoding;

  public XmlSerializer() {
    this(ENCODING);
  }

  public XmlSerializer(String encoding) {
    this.encoding = encoding;
  }

  /** the default output form (the encoding, not indented), for the caller to adjust */
  public OutputFormat getDefaultOutputFormat() {
    return new OutputFormat("xml", encoding, false);
  }

  /** Writes the node in the given form (e.g. without XML declaration). */
  public void serialize(Node node, OutputStream out, OutputFormat format) throws IOException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, format.getEncoding());
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, format.getOmitXMLDeclaration() ? "yes" : "no");
      t.setOutputProperty(OutputKeys.INDENT, format.getIndenting() ? "yes" : "no");
      t.transform(new DOMSource(node), new StreamResult(out));
      out.flush();
    } catch (TransformerException e) {
      throw new IOException("unable to serialize " + (node != null ? node.getNodeName() : null), e);
    }
  }

  /** the document as UTF-8 XML, Base64 encoded */
  public String serializeDoc2B64(Document doc) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    serialize(doc, out);
    return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
  }

  public void serialize(Node node, OutputStream out) throws IOException {
    serialize(node, out, new OutputFormat("xml", ENCODING, false));
  }
}
