package com.lanbelor.xds.parser.obj.values;

import java.util.List;

import org.w3c.dom.Node;

/**
 * The values of a slot (or of several slots). Its XML is the list of the text nodes of the values.
 */
public class XdsValueStringList extends XdsValue<List<String>> {

	public XdsValueStringList(List<String> value, List<Node> textNodes) {
		super(value, textNodes);
	}

	@Override
	public int getValueType() {
		return TYPE_STRING_LIST;
	}
}
