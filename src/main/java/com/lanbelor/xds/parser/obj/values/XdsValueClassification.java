/*
 * Holds one Classification's code, display name and coding schemes. Each setter updates the field
 * and, when the value was read from XML, also the matching part of the Classification element, so
 * edits reach the message.
 */
package com.lanbelor.xds.parser.obj.values;

import java.util.ArrayList;
import com.lanbelor.xds.parser.obj.XdsObjBase;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A coded value (ebRIM Classification): node representation, display name and coding schemes. Its XML is the
 * Classification element; value() is the node representation.
 */
public class XdsValueClassification extends XdsValue<String> {

	private String display;
	private List<String> schemas;

	public XdsValueClassification(String nodeRepresentation, String display, List<String> schemas, Element xmlRef) {
		super(nodeRepresentation, xmlRef);
		this.display = display;
		// schemas is never null, so getSchemas, toString and the list class can use it without
		// checks.
		this.schemas = schemas != null ? schemas : new ArrayList<String>();
	}

	public String getNodeRepresentation() {
		return value;
	}

	/** the display name */
	public String getValue() {
		return display;
	}

	/** Sets the code, and writes it to the Classification's nodeRepresentation. */
	public void setNodeRepresentation(String code) {
		this.value = code;
		if (xmlRef != null)
			((Element) xmlRef).setAttribute("nodeRepresentation", code);
	}

	/** Sets the display name, and writes it to the Classification's Name. */
	public void setValue(String display) {
		this.display = display;
		// Every LocalizedString under every Name child gets the new display. When there is none,
		// only the field changes.
		if (xmlRef != null)
			for (Element n : XdsObjBase.children((Element) xmlRef, "Name"))
				for (Element ls : XdsObjBase.children(n, "LocalizedString"))
					ls.setAttribute("value", display);
	}

	/** Sets the coding schemes, and writes them to the Classification's codingScheme slot. */
	public void setSchemas(List<String> schemas) {
		this.schemas = new ArrayList<String>(schemas);
		Element slot = xmlRef == null ? null : XdsObjBase.slot((Element) xmlRef, "codingScheme");
		// Without a codingScheme slot, only the field changes. With one, every ValueList loses all
		// its Values and gets one new Value per scheme, in that ValueList's namespace.
		if (slot != null)
			for (Element vl : XdsObjBase.children(slot, "ValueList")) {
				for (Element v : XdsObjBase.children(vl, "Value"))
					vl.removeChild(v);
				for (String s : schemas) {
					Element v = vl.getOwnerDocument().createElementNS(vl.getNamespaceURI(), vl.getPrefix() != null ? vl.getPrefix() + ":Value" : "Value");
					v.setTextContent(s);
					vl.appendChild(v);
				}
			}
	}

	public List<String> getSchemas() {
		return schemas;
	}

	@Override
	public Object toExternalObject() {
		// The copy has no XML, so setters called on it never touch the message.
		return new XdsValueClassification(value, display, new ArrayList<String>(schemas), null);
	}

	@Override
	public int getValueType() {
		return TYPE_CLASSIFICATION;
	}

	@Override
	public String toString() {
		// For example, code C, display D and schemes S1 and S2 give C^D^S1,S2.
		return value + "^" + display + "^" + String.join(",", schemas);
	}
}
