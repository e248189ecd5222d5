package com.lanbelor.xds.parser.obj.values;

import java.util.ArrayList;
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
		this.schemas = schemas != null ? schemas : new ArrayList<String>();
	}

	public String getNodeRepresentation() {
		return value;
	}

	/** the display name */
	public String getValue() {
		return display;
	}

	public List<String> getSchemas() {
		return schemas;
	}

	@Override
	public Object toExternalObject() {
		return new XdsValueClassification(value, display, new ArrayList<String>(schemas), null);
	}

	@Override
	public int getValueType() {
		return TYPE_CLASSIFICATION;
	}

	@Override
	public String toString() {
		return value + "^" + display + "^" + String.join(",", schemas);
	}
}
