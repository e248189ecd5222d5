/*
 * Base list for the typed registry-object lists, adding lookups by tag value and by id; both walk
 * the list in order.
 */
package com.lanbelor.xds.parser.obj;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry objects of one kind of a message, in message order.
 */
public class XdsContainerBase<T extends XdsObjBase> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	/** the objects whose value of the tag is (or, for a list, contains) the value */
	public List<XdsObjBase> objsFor(com.lanbelor.xds.parser.tags.XdsTagBase<?> tag, String value) throws Exception {
		List<XdsObjBase> l = new java.util.ArrayList<XdsObjBase>();
		for (T o : this) {
			com.lanbelor.xds.parser.obj.values.XdsValue<?> v = tag.read(o, false);
			Object x = v != null ? v.value() : null;
			// A list value matches when it contains the value and any other value when it is equal
			// to it; an object whose tag reads as absent never matches.
			if (x instanceof List ? ((List<?>) x).contains(value) : value.equals(x))
				l.add(o);
		}
		return l;
	}

	/** the object with that id, or null */
	public T objForID(String id) {
		// Objects without an id are skipped and the first match is returned, so of two objects
		// with the same id the later one is never found.
		for (T o : this)
			if (o.getId() != null && id.equals(o.getId().value()))
				return o;
		return null;
	}
}
