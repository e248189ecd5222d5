/*
 * Subclasses name their tags, and each value is read lazily through its tag (XdsTagBase.read) and
 * cached in the tag map under the tag id. Slot elements found by name are cached separately. The
 * editing methods change the DOM element in place and then drop the affected cache entries, so the
 * next read sees the new XML. setXmlRef rebinds the object to another element and clears both
 * caches.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.parser.tagreader.XdsTagReaderFac;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.parser.tags.XdsTagString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A registry object (document entry, submission set, folder, association, ...) of an ebRIM message, read from
 * and edited in its XML element. Values read through tags are kept in the tag map.
 */
public abstract class XdsObjBase {

	public static final String RIM_NS = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	public static final String DOC_AUTHOR = "urn:uuid:93606bcb-3d4d-4bd6-ab68-8aa7e5e3c27b";
	public static final String SUBSET_AUTHOR = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";

	/**
	 * These tags are shared by all subclasses and read XML attributes of the object's element, so
	 * their name is the attribute name.
	 */
	public static final XdsTagString T_ID = new XdsTagString("id", "id", XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_Home = new XdsTagString("homeCommunityId", "home", XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_Lid = new XdsTagString("lid", "lid", XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_Status = new XdsTagString("availabilityStatus", "status", XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_ObjectType = new XdsTagString("objectType", "objectType", XdsTagReaderFac.getTagReaderAttribute());

	protected Element xmlRef;
	/**
	 * Only non-null reads are stored here, so an absent value is looked up again on every read.
	 */
	private final Map<String, XdsValue<?>> tagMap = new HashMap<String, XdsValue<?>>();
	/**
	 * An entry is checked against the current element on use, because the cached slot may since
	 * have been removed from it.
	 */
	private final Map<String, Element> slots_cache = new HashMap<String, Element>();

	protected XdsObjBase(Element xmlRef) {
		this.xmlRef = xmlRef;
	}

	/** the tags that getValue(String) knows */
	protected abstract List<XdsTagBase<?>> tags();

	public Element getXmlRef() {
		return xmlRef;
	}

	public void setXmlRef(Element xmlRef) {
		this.xmlRef = xmlRef;
		// Both caches hold values and nodes of the old element, so they would be wrong for the new
		// one.
		tagMap.clear();
		slots_cache.clear();
	}

	/** the values read so far, by tag id */
	public Map<String, XdsValue<?>> getTagMap() {
		return tagMap;
	}

	/** the slot elements looked up so far, by slot name */
	public Map<String, Element> getSlots_cache() {
		return slots_cache;
	}

	public com.lanbelor.xds.parser.obj.values.XdsValueString getId() {
		return T_ID.getXValue(this);
	}

	/**
	 * The value of the attribute of that name or id (e.g. "uniqueId" or "classCode", case-insensitive), else the
	 * values of the slot of that name; null when absent.
	 */
	public XdsValue<?> getValue(String attributeName) throws Exception {
		// Ids and names match ignoring case, and the first tag in tags() order wins. A name that
		// no tag matches falls back to a slot of exactly that name, read as a string list. That
		// fallback calls the reader directly, so its result is not cached, and with no element it
		// returns null.
		for (XdsTagBase<?> t : tags())
			if (t.getId().equalsIgnoreCase(attributeName) || t.getName().equalsIgnoreCase(attributeName))
				return t.read(this, false);
		return xmlRef != null && slot(attributeName) != null
				? XdsTagReaderFac.getTagReaderSlotList().read(this, new com.lanbelor.xds.parser.tags.XdsTagStringList(attributeName, attributeName, null)) : null;
	}

	/** the value of the tag, null when absent */
	public XdsValue<?> getValue(XdsTagBase<?> tag) throws Exception {
		return tag.read(this, false);
	}

	/** the tag of that id or name among the tags */
	protected static XdsTagBase<?> tagNN(List<XdsTagBase<?>> tags, String id) {
		// Unlike getValue(String), the match here is case-sensitive, and an unknown id throws
		// IllegalArgumentException instead of returning null.
		for (XdsTagBase<?> t : tags)
			if (t.getId().equals(id) || t.getName().equals(id))
				return t;
		throw new IllegalArgumentException("unknown metadata attribute '" + id + "'");
	}

	/** the slot of that name of this object, or null */
	public Element slot(String name) {
		Element s = slots_cache.get(name);
		// A cached slot counts only while it is still a child of the current element; otherwise
		// the element is scanned again. A missing slot is not cached, so it is rescanned on every
		// call.
		if (s == null || s.getParentNode() != xmlRef) {
			s = slot(xmlRef, name);
			if (s != null)
				slots_cache.put(name, s);
		}
		return s;
	}

	/** Adds a value to the slot of the tag's name, creating the slot where it is missing. */
	public void addSlotValue(XdsTagBase<?> tag, String value, STL stl) {
		appendSlotValue(tag.getName(), value);
		stl.debug("added value '" + value + "' to slot " + tag.getName() + " of " + this);
		changed(tag);
	}

	/** Adds a value to the slot of that name, creating the slot where it is missing. */
	protected void appendSlotValue(String name, String value) {
		Element s = slot(name);
		if (s == null) {
			// A new slot is built as a Slot element with a name and an empty ValueList. It goes
			// before the first non-Slot child, so all slots stay at the front of the element.
			s = create(xmlRef, "Slot");
			s.setAttribute("name", name);
			s.appendChild(create(xmlRef, "ValueList"));
			xmlRef.insertBefore(s, firstNonSlot());
		}
		Element v = create(xmlRef, "Value");
		v.setTextContent(value);
		children(s, "ValueList").get(0).appendChild(v);
		// The cached slot and value may be stale after the edit. addSlotValue also calls changed,
		// which drops the value under the tag id.
		tagMap.remove(name);
		slots_cache.clear();
	}

	/** Removes the slot of the tag's name. */
	public void removeSlot(XdsTagBase<?> tag, STL stl) {
		Element s = slot(tag.getName());
		if (s != null) {
			xmlRef.removeChild(s);
			stl.debug("removed slot " + tag.getName() + " of " + this);
		}
		// changed runs even when there was no slot, so a stale cached value is dropped either way.
		changed(tag);
	}

	/** forgets what was read of the tag */
	protected void changed(XdsTagBase<?> tag) {
		tagMap.remove(tag.getId());
		slots_cache.clear();
	}

	private Node firstNonSlot() {
		// Non-element nodes such as whitespace are skipped. The result is null when the element
		// holds only slots, and insertBefore then appends at the end.
		for (Node n = xmlRef.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && !"Slot".equals(n.getLocalName()))
				return n;
		return null;
	}

	/** a new element of the ebRIM namespace, with the prefix of the parent */
	protected static Element create(Element parent, String localName) {
		String prefix = parent.getPrefix();
		return parent.getOwnerDocument().createElementNS(RIM_NS, prefix != null ? prefix + ":" + localName : localName);
	}

	/** the direct child elements of that local name */
	public static List<Element> children(Element parent, String localName) {
		List<Element> l = new ArrayList<Element>();
		if (parent == null)
			return l;
		// Only the local name is compared, so any namespace matches. Nodes with no local name, as
		// from a parse without namespace awareness, never match. A null parent gives an empty
		// list.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName.equals(n.getLocalName()))
				l.add((Element) n);
		return l;
	}

	/** the slot child of that name, or null */
	public static Element slot(Element parent, String name) {
		for (Element s : children(parent, "Slot"))
			if (name.equals(s.getAttribute("name")))
				return s;
		return null;
	}

	@Override
	public String toString() {
		// With an element, the id attribute is read directly. Without one, the id comes from the
		// tag map, where XdsMissingRef stores it.
		return getClass().getSimpleName() + "[" + (xmlRef != null ? xmlRef.getAttribute("id") : String.valueOf(tagMap.get(T_ID.getId()))) + "]";
	}
}
