/*
 * Holds slot values together with their text nodes, and setValue replaces the slot's Value
 * elements with new ones.
 */
package com.lanbelor.xds.parser.obj.values;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The values of a slot (or of several slots). Its XML is the list of the text nodes of the values.
 */
public class XdsValueStringList extends XdsValue<List<String>> {

	public XdsValueStringList(List<String> value, List<Node> textNodes) {
		super(value, textNodes);
	}

	/** Sets the values, and writes them to the slot they were read from (its Value elements replaced). */
	@SuppressWarnings("unchecked")
	public void setValue(List<String> values) {
		this.value = new java.util.ArrayList<String>(values);
		List<Node> nodes = (List<Node>) xmlRef;
		if (nodes == null || nodes.isEmpty())
			return;
		// The text node's parent is the Value and its grandparent the ValueList. The old Values
		// are removed and the new ones appended at the end.
		Node valueList = nodes.get(0).getParentNode().getParentNode();
		for (Node n : nodes)
			valueList.removeChild(n.getParentNode());
		List<Node> added = new java.util.ArrayList<Node>();
		for (String v : values) {
			Element e = valueList.getOwnerDocument().createElementNS(valueList.getNamespaceURI(), valueList.getPrefix() != null ? valueList.getPrefix() + ":Value" : "Value");
			e.setTextContent(v);
			valueList.appendChild(e);
			added.add(e.getFirstChild());
		}
		// Pointing at the new text nodes lets the next call replace them. After an empty list no
		// nodes remain, and later calls change only the field.
		xmlRef = added;
	}

	@Override
	public int getValueType() {
		return TYPE_STRING_LIST;
	}
}
