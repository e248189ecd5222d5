/* Stand-in for the maker's XML utilities (com.lanbelor.xml): an element as text; written from the callers. */
package com.lanbelor.xml.writer;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public final class XmlDumpUtil {

  private XmlDumpUtil() {
  }

  /** The element with its content as XML text, without XML declaration. */
  public static String elemToString(Element elem) throws IOException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(elem), new StreamResult(w));
      return w.toString();
    } catch (TransformerException e) {
      throw new IOException("unable to write element " + (elem != null ? elem.getNodeName() : null), e);
    }
  }
}
