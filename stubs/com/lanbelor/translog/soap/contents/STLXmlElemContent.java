/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.soap.contents;

import java.io.IOException;

import org.w3c.dom.Element;

import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.xml.writer.XmlDumpUtil;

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
      return XmlDumpUtil.elemToString(elem);
    } catch (IOException e) {
      return "[unable to serialise element " + elem.getNodeName() + ": " + e.getCause().getMessage() + "]";
    }
  }
}
