/*
 * Wraps every xds-b DocumentRequest found anywhere under the request root as an XdsRemoveDocItem
 * when constructed, in document order. objToRemove hands out that same list.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsRemoveDocItem;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads a RemoveDocuments request (ITI-86).
 */
public class XdsRemoveDocumentsRqParser extends XdsParser {

	private final List<XdsRemoveDocItem> objToRemove = new ArrayList<XdsRemoveDocItem>();

	public XdsRemoveDocumentsRqParser(Element body, STL stl) throws SException {
		super(body, stl);
		for (Element e : descendants(this.body, XDSB_NS, "DocumentRequest"))
			objToRemove.add(new XdsRemoveDocItem(e));
	}

	public List<XdsRemoveDocItem> objToRemove() {
		return objToRemove;
	}
}
