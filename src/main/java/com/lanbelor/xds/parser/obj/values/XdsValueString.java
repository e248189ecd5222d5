/*
 * Holds one string, and setValue writes changes back to where it was read.
 */
package com.lanbelor.xds.parser.obj.values;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A single string value. Its XML is the text node, the attribute or the element holding it.
 */
public class XdsValueString extends XdsValue<String> {

	private String attrName;

	public XdsValueString(String value) {
		super(value, null);
	}

	public XdsValueString(String value, Object xmlRef) {
		super(value, xmlRef);
	}

	/** a value read from the XML attribute attrName of the element */
	public XdsValueString(String value, Element element, String attrName) {
		super(value, element);
		this.attrName = attrName;
	}

	/** Sets the value, and writes it to the text node or attribute it was read from. */
	public void setValue(String value) {
		this.value = value;
		// An element with attrName gets that attribute set, an Attr gets its value set, and a text
		// node gets its node value set. A null xmlRef, or an element without attrName, changes
		// only the field.
		if (attrName != null)
			((Element) xmlRef).setAttribute(attrName, value);
		else if (xmlRef instanceof Attr)
			((Attr) xmlRef).setValue(value);
		else if (xmlRef instanceof Node && !(xmlRef instanceof Element))
			((Node) xmlRef).setNodeValue(value);
	}

	@Override
	public int getValueType() {
		return TYPE_STRING;
	}
}
