/*
 * Wraps a SeriesRequest element. Its document requests are wrapped once at construction, in
 * element order, while the series UID is read from the element on each call.
 */
package com.lanbelor.xds.parser.obj;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One SeriesRequest of an imaging retrieve (RAD-69): the series instance UID and its document requests.
 */
public class XdsISeriesItem {

  private final Element xmlRef;
  private final List<XdsRetrieveItem> items = new ArrayList<XdsRetrieveItem>();

  public XdsISeriesItem(Element xmlRef) {
    this.xmlRef = xmlRef;
    // Only direct DocumentRequest children are taken.
    for (Element e : XdsObjBase.children(xmlRef, "DocumentRequest"))
      items.add(new XdsRetrieveItem(e));
  }

  public String seriesInstanceUID() {
    return xmlRef.getAttribute("seriesInstanceUID");
  }

  /**
   * Returns the live list, so a caller's changes show in later calls.
   */
  public List<XdsRetrieveItem> items() {
    return items;
  }
}
