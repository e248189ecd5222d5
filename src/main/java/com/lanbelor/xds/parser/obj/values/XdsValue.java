/*
 * Base of the value types. It holds a read value and the XML it came from, which the subclass
 * setters write back to. getValueType returns one of the TYPE_ codes.
 */
package com.lanbelor.xds.parser.obj.values;

/**
 * A metadata value read from a registry object, with the XML it was read from (null for values that
 * were not read from XML).
 */
public abstract class XdsValue<T> {

	public static final int TYPE_STRING = 1;
	public static final int TYPE_STRING_LIST = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_CLASSIFICATION = 4;
	public static final int TYPE_CLASSIFICATION_LIST = 5;

	protected T value;
	/**
	 * This is an Element, a Node or a list of Nodes, depending on the subclass.
	 */
	protected Object xmlRef;

	protected XdsValue(T value, Object xmlRef) {
		this.value = value;
		this.xmlRef = xmlRef;
	}

	public T value() {
		return value;
	}

	/** the XML node(s) the value was read from */
	public Object getXmlRef() {
		return xmlRef;
	}

	/** the value as a key: a String or a list of Strings */
	public Object toKeyObject() {
		return value;
	}

	/** the value detached from its XML, as it is stored outside the message (e.g. in a cache) */
	public Object toExternalObject() {
		// Here the value itself is returned. Classification values override this to build a copy
		// without XML.
		return value;
	}

	public abstract int getValueType();

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
