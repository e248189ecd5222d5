/*
 * Builds the readers the tags use. Each reader looks in the object's element and returns a value
 * tied to the XML node it came from, so that value's setters can write back. Slot readers go
 * through the object's slot cache, while the other readers scan child elements directly.
 * valueNodes and text are the shared helpers for Value elements.
 */
package com.lanbelor.xds.parser.tagreader;

import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The readers of the metadata attribute kinds; the tag's name says what to look for.
 */
public final class XdsTagReaderFac {

	private XdsTagReaderFac() {
	}

	/** the first value of the slot of that name */
	public static XdsTagReader<XdsValueString> getTagReaderSlot() {
		return (obj, tag) -> {
			List<Node> nodes = valueNodes(obj.slot(tag.getName()));
			// The text node of the first Value is kept as the XML, so XdsValueString.setValue
			// changes that Value's text.
			return nodes.isEmpty() ? null : new XdsValueString(text(nodes.get(0)), nodes.get(0));
		};
	}

	/** all values of the slot of that name */
	public static XdsTagReader<XdsValueStringList> getTagReaderSlotList() {
		return (obj, tag) -> {
			Element slot = obj.slot(tag.getName());
			// A slot without Values gives an empty list rather than null.
			return slot == null ? null : list(valueNodes(slot));
		};
	}

	/** the first value of the slot of that name as a date */
	public static XdsTagReader<XdsValueDate> getTagReaderSlotDate() {
		return (obj, tag) -> {
			List<Node> nodes = valueNodes(obj.slot(tag.getName()));
			// The text is trimmed before parsing. A malformed date throws ParseException, which
			// XdsTagBase.read wraps in an SException.
			return nodes.isEmpty() ? null : new XdsValueDate(text(nodes.get(0)).trim(), nodes.get(0));
		};
	}

	/** the XML attribute of that name of the object's element */
	public static XdsTagReader<XdsValueString> getTagReaderAttribute() {
		// hasAttribute tells an absent attribute, which gives null, from an empty one, which gives
		// an empty string.
		return (obj, tag) -> obj.getXmlRef().hasAttribute(tag.getName())
				? new XdsValueString(obj.getXmlRef().getAttribute(tag.getName()), obj.getXmlRef(), tag.getName()) : null;
	}

	/** the value of the ExternalIdentifier whose identification scheme is the tag's id */
	public static XdsTagReader<XdsValueString> getTagReaderExternalIdentifier() {
		return (obj, tag) -> {
			// Only the first ExternalIdentifier with this scheme is read, and its value attribute
			// is what setValue changes.
			for (Element e : XdsObjBase.children(obj.getXmlRef(), "ExternalIdentifier"))
				if (tag.getId().equals(e.getAttribute("identificationScheme")))
					return new XdsValueString(e.getAttribute("value"), e, "value");
			return null;
		};
	}

	/** the value attribute of the LocalizedString of the child element of that name (Name, Description) */
	public static XdsTagReader<XdsValueString> getTagReaderLocalizedString() {
		return (obj, tag) -> {
			// Returns the first LocalizedString found; a child of that name without one is passed
			// over for the next child.
			for (Element e : XdsObjBase.children(obj.getXmlRef(), tag.getName()))
				for (Element ls : XdsObjBase.children(e, "LocalizedString"))
					return new XdsValueString(ls.getAttribute("value"), ls, "value");
			return null;
		};
	}

	/** the first Classification whose classification scheme is the tag's id */
	public static XdsTagReader<XdsValueClassification> getTagReaderClassification() {
		return (obj, tag) -> {
			List<XdsValueClassification> l = classifications(obj, tag.getId());
			return l.isEmpty() ? null : l.get(0);
		};
	}

	/** all Classifications whose classification scheme is the tag's id; an empty list when there are none */
	public static XdsTagReader<XdsValueClassificationList> getTagReaderClassificationList() {
		// The result is never null, so the tag map always stores it, and an object without such
		// classifications gives an empty list.
		return (obj, tag) -> new XdsValueClassificationList(classifications(obj, tag.getId()));
	}

	/** the values of the slot of that name in all author Classifications (of documents or submission sets) */
	public static XdsTagReader<XdsValueStringList> getTagReaderAuthorSlot() {
		return (obj, tag) -> {
			List<Node> nodes = new ArrayList<Node>();
			// found tells no author slot at all, which gives null, from slots without values,
			// which give an empty list. Classifications of other schemes are skipped.
			boolean found = false;
			for (Element c : XdsObjBase.children(obj.getXmlRef(), "Classification")) {
				if (!XdsObjBase.DOC_AUTHOR.equals(c.getAttribute("classificationScheme")) && !XdsObjBase.SUBSET_AUTHOR.equals(c.getAttribute("classificationScheme")))
					continue;
				Element slot = XdsObjBase.slot(c, tag.getName());
				found |= slot != null;
				nodes.addAll(valueNodes(slot));
			}
			return found ? list(nodes) : null;
		};
	}

	private static List<XdsValueClassification> classifications(XdsObjBase obj, String scheme) {
		List<XdsValueClassification> l = new ArrayList<XdsValueClassification>();
		for (Element c : XdsObjBase.children(obj.getXmlRef(), "Classification")) {
			if (!scheme.equals(c.getAttribute("classificationScheme")))
				continue;
			String display = null;
			for (Element n : XdsObjBase.children(c, "Name"))
				for (Element ls : XdsObjBase.children(n, "LocalizedString"))
					display = ls.getAttribute("value");
			List<String> schemes = new ArrayList<String>();
			for (Node v : valueNodes(XdsObjBase.slot(c, "codingScheme")))
				schemes.add(text(v));
			l.add(new XdsValueClassification(c.getAttribute("nodeRepresentation"), display, schemes, c));
		}
		return l;
	}

	private static XdsValueStringList list(List<Node> nodes) {
		List<String> values = new ArrayList<String>();
		for (Node n : nodes)
			values.add(text(n));
		return new XdsValueStringList(values, nodes);
	}

	/** the text nodes of the Value elements of a slot (a Value without text gets an empty one) */
	static List<Node> valueNodes(Element slot) {
		List<Node> l = new ArrayList<Node>();
		if (slot == null)
			return l;
		for (Element vl : XdsObjBase.children(slot, "ValueList"))
			for (Element v : XdsObjBase.children(vl, "Value")) {
				// Reading changes the DOM: an empty Value gets an empty text node, so every value
				// has a node that setters can write to.
				if (v.getFirstChild() == null)
					v.appendChild(v.getOwnerDocument().createTextNode(""));
				l.add(v.getFirstChild());
			}
		return l;
	}

	private static String text(Node n) {
		// Reads the whole text of the parent Value, so text split over several nodes is read in
		// full. A node without a parent gives its own value.
		return n.getParentNode() != null ? n.getParentNode().getTextContent() : n.getNodeValue();
	}
}
