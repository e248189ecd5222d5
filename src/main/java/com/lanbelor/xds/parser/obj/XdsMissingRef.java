/*
 * A registry object without XML whose only value is the id it was built with.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.List;

/**
 * An object a submission references by its entryUUID without carrying it (e.g. the registry's document an RPLC
 * replaces).
 */
public class XdsMissingRef extends XdsObjBase {

	public XdsMissingRef(String entryUUID) {
		super(null);
		// Without XML, XdsTagBase.read looks only in the tag map, so this entry is what getId and
		// toString return.
		getTagMap().put(T_ID.getId(), new XdsValueString(entryUUID));
	}

	@Override
	protected List<XdsTagBase<?>> tags() {
		return List.of(T_ID);
	}
}
