package com.lanbelor.xds.parser.obj;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** A SeriesRequest of an imaging retrieve (RAD-69) with its document requests. */
public class XdsISeriesItem {

	private final Element xmlRef;

	public XdsISeriesItem(Element xmlRef) {
		this.xmlRef = xmlRef;
	}

	public String seriesInstanceUID() {
		return xmlRef.getAttribute("seriesInstanceUID");
	}

	public List<XdsRetrieveItem> items() {
		List<XdsRetrieveItem> l = new ArrayList<XdsRetrieveItem>();
		for (Element e : XdsObjBase.children(xmlRef, "DocumentRequest"))
			l.add(new XdsRetrieveItem(e));
		return l;
	}
}
