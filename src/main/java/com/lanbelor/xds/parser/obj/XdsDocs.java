/*
 * Ordered list of document entries, created empty by the parser or filled from a given collection.
 */
package com.lanbelor.xds.parser.obj;

import java.util.Collection;

public class XdsDocs extends XdsContainerBase<XdsDoc> {

	private static final long serialVersionUID = 1L;

	public XdsDocs() {
	}

	/** a container with the documents (none for null) */
	public XdsDocs(Collection<XdsDoc> docs) {
		if (docs != null)
			addAll(docs);
	}
}
