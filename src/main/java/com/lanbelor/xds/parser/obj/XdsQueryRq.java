/*
 * Wraps an XdsQuery and derives the stored query id and name from its element.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.util.XdsIdentifier;

/**
 * A stored query request: the stored query id, its name and the query with its parameters.
 */
public class XdsQueryRq {

	private final XdsQuery query;

	public XdsQueryRq(XdsQuery query) {
		this.query = query;
	}

	public String getStoredQueryID() {
		// The id attribute is read directly, not through the cached T_ID tag, and an absent id
		// gives an empty string.
		return query.getXmlRef().getAttribute("id");
	}

	/** the stored query's name, e.g. FindDocuments; the id when it is no IHE stored query */
	public String getStoredQueryName() {
		return XdsIdentifier.getXdsQueryActionForID(getStoredQueryID());
	}

	public XdsQuery getQuery() {
		return query;
	}
}
