/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3): the XML of an HL7 v3 message (urn:hl7-org:v3), the
 * supertype of the message classes the callers pass around. */
package com.lanbelor.hl7v3.ws.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class V3Message {

  public static final String NS = "urn:hl7-org:v3";

  private final Element root;

  protected V3Message(Element root) {
    this.root = root;
  }

  /** the message element */
  public Element element() {
    return root;
  }

  /** acknowledgement/typeCode/@code (AA, AE, AR, CA, CE, CR), or null */
  public String ackCode() {
    Element t = path(root, "acknowledgement", "typeCode");
    return t == null ? null : t.getAttribute("code");
  }

  /** the acknowledgement details' codes and texts, joined */
  public String errorDetails() {
    StringBuilder b = new StringBuilder();
    Element ack = path(root, "acknowledgement");
    for (Element d : ack == null ? List.<Element>of() : kids(ack, "acknowledgementDetail")) {
      Element c = path(d, "code");
      Element t = path(d, "text");
      b.append(b.length() > 0 ? "; " : "").append(c == null ? "" : c.getAttribute("code") + " ").append(t == null ? "" : t.getTextContent());
    }
    return b.toString();
  }

  /** the patients of controlActProcess/subject/registrationEvent/subject1 */
  public List<Element> patients() {
    List<Element> l = new ArrayList<>();
    Element cap = path(root, "controlActProcess");
    for (Element s : cap == null ? List.<Element>of() : kids(cap, "subject")) {
      Element p = path(s, "registrationEvent", "subject1", "patient");
      if (p != null)
        l.add(p);
    }
    return l;
  }

  /** the controlActProcess/queryByParameter/parameterList element, or null */
  public Element parameterList() {
    return path(root, "controlActProcess", "queryByParameter", "parameterList");
  }

  /** Adds the controlActProcess with its trigger event code. */
  public static Element controlActProcess(Element m, String triggerEvent) {
    Element cap = add(m, "controlActProcess");
    cap.setAttribute("classCode", "CACT");
    cap.setAttribute("moodCode", "EVN");
    ii(add(cap, "code"), null, null).setAttribute("code", triggerEvent);
    return cap;
  }

  /** Adds subject/registrationEvent/subject1 to the controlActProcess and returns subject1. */
  public static Element subject1(Element cap) {
    Element s = add(cap, "subject");
    s.setAttribute("typeCode", "SUBJ");
    Element ev = add(s, "registrationEvent");
    ev.setAttribute("classCode", "REG");
    ev.setAttribute("moodCode", "EVN");
    add(ev, "statusCode").setAttribute("code", "active");
    Element s1 = add(ev, "subject1");
    s1.setAttribute("typeCode", "SBJ");
    return s1;
  }

  /** Adds a query parameter with its value (an II, or text when the root is null) and semantics text. */
  public static void parameter(Element parameterList, String name, String root, String extension, String semantics) {
    Element p = add(parameterList, name);
    Element v = add(p, "value");
    if (root != null)
      ii(v, root, extension);
    else
      v.setTextContent(extension);
    add(p, "semanticsText").setTextContent(semantics);
  }

  /** the values of one query parameter, as II */
  public static List<II> parameterValues(Element parameterList, String name) {
    List<II> l = new ArrayList<>();
    for (Element p : parameterList == null ? List.<Element>of() : kids(parameterList, name))
      for (Element v : kids(p, "value"))
        l.add(ii(v));
    return l;
  }

  /** A new message element with the transmission wrapper: id, creationTime, interactionId, processing codes. */
  public static Element create(String interaction) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Document d = f.newDocumentBuilder().newDocument();
      Element m = d.createElementNS(NS, interaction);
      d.appendChild(m);
      m.setAttribute("ITSVersion", "XML_1.0");
      ii(add(m, "id"), UUID.randomUUID().toString(), null);
      add(m, "creationTime").setAttribute("value", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
      ii(add(m, "interactionId"), "2.16.840.1.113883.1.6", interaction);
      add(m, "processingCode").setAttribute("code", "P");
      add(m, "processingModeCode").setAttribute("code", "T");
      add(m, "acceptAckCode").setAttribute("code", interaction.startsWith("MCCI") ? "NE" : "AL");
      return m;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Adds acknowledgement (typeCode, the target message's id, and a detail with the text unless it is null). */
  public static void acknowledge(Element m, String typeCode, Element target, String detailCode, String text) {
    Element ack = add(m, "acknowledgement");
    add(ack, "typeCode").setAttribute("code", typeCode);
    Element id = target == null ? null : path(target, "id");
    if (id != null)
      ii(add(add(ack, "targetMessage"), "id"), id.getAttribute("root"), null);
    if (text != null) {
      Element d = add(ack, "acknowledgementDetail");
      d.setAttribute("typeCode", "E");
      if (detailCode != null)
        add(d, "code").setAttribute("code", detailCode);
      add(d, "text").setTextContent(text);
    }
  }

  public static Element add(Element parent, String name) {
    Element e = parent.getOwnerDocument().createElementNS(NS, name);
    parent.appendChild(e);
    return e;
  }

  public static Element ii(Element e, String root, String extension) {
    if (root != null)
      e.setAttribute("root", root);
    if (extension != null)
      e.setAttribute("extension", extension);
    return e;
  }

  /** the II of an element with root and extension */
  public static II ii(Element e) {
    return new II(e.hasAttribute("root") ? e.getAttribute("root") : null, e.hasAttribute("extension") ? e.getAttribute("extension") : null);
  }

  /** the child elements of that local name, in order */
  public static List<Element> kids(Element parent, String name) {
    List<Element> l = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(n.getLocalName()))
        l.add((Element) n);
    return l;
  }

  /** the first element down that path of local names, or null */
  public static Element path(Element e, String... names) {
    for (String n : names) {
      List<Element> l = e == null ? List.of() : kids(e, n);
      e = l.isEmpty() ? null : l.get(0);
    }
    return e;
  }
}
