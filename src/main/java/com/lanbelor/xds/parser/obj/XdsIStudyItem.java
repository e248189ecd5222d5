/*
 * Wraps a StudyRequest element. The study UID attribute is read when asked for, and the
 * SeriesRequest children are turned into series items once, at construction.
 */
package com.lanbelor.xds.parser.obj;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One StudyRequest of an imaging retrieve (RAD-69): the study instance UID and its series.
 */
public class XdsIStudyItem {

  private final Element xmlRef;
  private final List<XdsISeriesItem> series = new ArrayList<XdsISeriesItem>();

  public XdsIStudyItem(Element xmlRef) {
    this.xmlRef = xmlRef;
    // The series list is filled only here, so SeriesRequest elements added to the XML later never
    // appear in series().
    for (Element e : XdsObjBase.children(xmlRef, "SeriesRequest"))
      series.add(new XdsISeriesItem(e));
  }

  public String studyInstanceUID() {
    return xmlRef.getAttribute("studyInstanceUID");
  }

  public List<XdsISeriesItem> series() {
    return series;
  }

  public Node xmlRef() {
    return xmlRef;
  }
}
