package com.lanbelor.xds.parser.obj;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A StudyRequest of an imaging retrieve (RAD-69) with its series. */
public class XdsIStudyItem {

	private final Element xmlRef;

	public XdsIStudyItem(Element xmlRef) {
		this.xmlRef = xmlRef;
	}

	public String studyInstanceUID() {
		return xmlRef.getAttribute("studyInstanceUID");
	}

	public List<XdsISeriesItem> series() {
		List<XdsISeriesItem> l = new ArrayList<XdsISeriesItem>();
		for (Element e : XdsObjBase.children(xmlRef, "SeriesRequest"))
			l.add(new XdsISeriesItem(e));
		return l;
	}

	public Node xmlRef() {
		return xmlRef;
	}
}
