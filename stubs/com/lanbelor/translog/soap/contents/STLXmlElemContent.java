/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.soap.contents;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import com.lanbelor.translog.log.obj.STLContent;

/** An XML element as content, serialised when it is written. */
public class STLXmlElemContent extends STLContent {

  private final Element elem;

  public STLXmlElemContent(Element elem, String title) {
    super(title);
    this.elem = elem;
  }

  @Override
  public String text() {
    if (elem == null) {
      return "null";
    }
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(elem), new StreamResult(w));
      return w.toString();
    } catch (TransformerException e) {
      return "[unable to serialise element " + elem.getNodeName() + ": " + e.getMessage() + "]";
    }
  }
}
