package com.lanbelor.xds.parser.obj;

import java.util.ArrayList;

/**
 * The registry objects of one kind of a message, in message order.
 */
public class XdsContainerBase<T extends XdsObjBase> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	/** the object with that id, or null */
	public T objForID(String id) {
		for (T o : this)
			if (o.getId() != null && id.equals(o.getId().value()))
				return o;
		return null;
	}
}
