/* Stand-in for the maker's XML inspection utilities (com.lanbelor.xml.inspection); written from the callers. */
package com.lanbelor.xml.inspection;

import com.lanbelor.xml.inspection.data.CNode;

import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlInspector {

  private XmlInspector() {
  }

  /**
   * Adds the nodes below (or at) root that the node's expression selects to result, in document order.
   *
   * @return the number of nodes added
   */
  public static int compareNodes(List<Node> result, Element root, CNode node) throws XPathExpressionException {
    NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(node.expression().xpath(), root, XPathConstants.NODESET);
    for (int i = 0; i < nl.getLength(); i++)
      result.add(nl.item(i));
    return nl.getLength();
  }

  /** The value of the attribute of an element node, or null if the node is no element or has no such attribute. */
  public static String getAttributeValue(Node node, String attrName) {
    if (!(node instanceof Element) || !((Element) node).hasAttribute(attrName))
      return null;
    return ((Element) node).getAttribute(attrName);
  }

  /** The first child element of parent with this local name and namespace (null: any namespace), or null. */
  public static Element getSpecificElementByName(Element parent, String localName, String namespaceUri) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && localName.equals(n.getLocalName())
          && (namespaceUri == null || namespaceUri.equals(n.getNamespaceURI())))
        return (Element) n;
    }
    return null;
  }
}
