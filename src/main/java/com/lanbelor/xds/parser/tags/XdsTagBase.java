/*
 * Ties an id and a name to a reader and implements the cached read behind every value lookup: the
 * tag map first, then the reader on the object's element.
 */
package com.lanbelor.xds.parser.tags;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.parser.tagreader.XdsTagReader;

/**
 * A metadata attribute of a registry object: its id (the key of its value; for classifications and external
 * identifiers the scheme), its name (the attribute name; for slots the slot name, for XML attributes the attribute)
 * and the reader that reads it. Values read are kept
 * in the object's tag map until the object's XML is edited.
 */
public abstract class XdsTagBase<V extends XdsValue<?>> {

	private final String id;
	private final String name;
	private final XdsTagReader<V> reader;

	protected XdsTagBase(String id, String name, XdsTagReader<V> reader) {
		this.id = id;
		this.name = name;
		this.reader = reader;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The value, null when absent and not mandatory. */
	@SuppressWarnings("unchecked")
	public V read(XdsObjBase obj, boolean mandatory) throws SException {
		V v = (V) obj.getTagMap().get(id);
		// An object without XML is answered only from its tag map. A null result is not cached, so
		// an absent value is read again each time.
		if (v == null && obj.getXmlRef() != null) {
			try {
				v = reader.read(obj, this);
			} catch (Exception e) {
				// Any reader failure becomes an SException naming the tag id and the object.
				throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, id + " - " + e.getMessage(), obj.toString(), e);
			}
			if (v != null)
				obj.getTagMap().put(id, v);
		}
		if (v == null && mandatory)
			throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "missing mandatory " + id, obj.toString());
		return v;
	}

	/** The value, null when absent. */
	public V getXValue(XdsObjBase obj) {
		try {
			return read(obj, false);
		} catch (SException e) {
			// Turns the checked SException into an unchecked exception, so getters such as getId
			// need no throws clause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return id + "(" + name + ")";
	}
}
