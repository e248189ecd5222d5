/*
 * Reads a RemoveDocuments DocumentRequest exactly like a retrieve DocumentRequest.
 */
package com.lanbelor.xds.parser.obj;

import org.w3c.dom.Element;

/**
 * One DocumentRequest of a RemoveDocuments request.
 */
public class XdsRemoveDocItem extends XdsRetrieveItem {

	public XdsRemoveDocItem(Element xmlRef) {
		super(xmlRef);
	}
}
