/*
 * Base for parsers over an XDS message. The constructor unwraps a SOAP Body to its first child
 * element, and subclasses search that root with descendants and XdsObjBase.children. getPatientID
 * and resultFound return defaults that subclasses may override. remove deletes a parsed object
 * from both the DOM and the collection holding it. communitiesFromRequestSlotList is static, so
 * home community ids can be read without building a parser.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsObjBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the parsers of XDS message bodies. A parser reads the body root element (given as such or as the
 * SOAP Body) and keeps references into its DOM, so edits through it change the message in place.
 */
public abstract class XdsParser {

	public static final String LCM_NS = "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0";
	public static final String QUERY_NS = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
	public static final String RS_NS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
	public static final String XDSB_NS = "urn:ihe:iti:xds-b:2007";

	protected final Element body;
	protected final STL stl;

	protected XdsParser(Element body, STL stl) {
		// Stored already unwrapped, so subclasses read the message root directly. It is null when
		// a SOAP Body has no child element.
		this.body = bodyRoot(body);
		this.stl = stl;
	}

	/** the first child element of a SOAP Body, or the element itself when it is no SOAP Body */
	public static Element bodyRoot(Element e) {
		// An element counts as a SOAP Body only when its local name is "Body" and its namespace
		// URI contains "soap". Anything else, including null, is returned unchanged.
		if (e == null || !"Body".equals(e.getLocalName()) || e.getNamespaceURI() == null || !e.getNamespaceURI().contains("soap"))
			return e;
		// Non-element nodes before the first element, such as whitespace text, are skipped.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	public Element getBodyRootElem() {
		return body;
	}

	public STL stl() {
		return stl;
	}

	/** the patient id (CX) the message is about, or null */
	public String getPatientID(Object pidResolver) throws SException {
		return null;
	}

	/** whether the message carries any result */
	public boolean resultFound() {
		return false;
	}

	/** Removes the object from the message and, through the iterator, from its container. */
	public void remove(XdsObjBase obj, Iterator<?> liveIterator) throws SException {
		// The DOM is edited first and the collection second. An object with no XML reference, or
		// one already detached, is only dropped from the collection. Iterator.remove drops the
		// element last returned by next, so this must be called right after next returned obj.
		Element e = obj.getXmlRef();
		if (e != null && e.getParentNode() != null)
			e.getParentNode().removeChild(e);
		liveIterator.remove();
	}

	/** the values of the RequestSlotList slots of the body naming a home community id */
	public static List<String> communitiesFromRequestSlotList(Element body) {
		List<String> l = new ArrayList<String>();
		Element root = bodyRoot(body);
		if (root == null)
			return l;
		for (Element rsl : descendants(root, RS_NS, "RequestSlotList"))
			for (Element slot : XdsObjBase.children(rsl, "Slot"))
				if (slot.getAttribute("name").toLowerCase().endsWith("homecommunityid"))
					for (Element vl : XdsObjBase.children(slot, "ValueList"))
						for (Element v : XdsObjBase.children(vl, "Value"))
							l.add(v.getTextContent().trim());
		return l;
	}

	protected static List<Element> descendants(Element root, String ns, String localName) {
		List<Element> l = new ArrayList<Element>();
		if (root == null)
			return l;
		// getElementsByTagNameNS searches only below root, so root itself is checked here. Matches
		// come in document order, with root first.
		if (localName.equals(root.getLocalName()) && ns.equals(root.getNamespaceURI()))
			l.add(root);
		NodeList nl = root.getElementsByTagNameNS(ns, localName);
		for (int i = 0; i < nl.getLength(); i++)
			l.add((Element) nl.item(i));
		return l;
	}
}
