/*
 * Adds two things to the shared submit and query-response parsing: a view of the current
 * documents, computed from the parsed docs and assocs, and a status check that turns a failed
 * registry response into an exception.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;

import org.w3c.dom.Element;

/**
 * Reads a stored query response (AdhocQueryResponse).
 */
public class XdsQueryRspParser extends XdsSubmitRqQueryRspParser {

	public XdsQueryRspParser(Element body, STL stl) throws SException {
		super(body, stl);
	}

	/** the documents that no other document of the response replaces (the current versions) */
	public XdsDocs getRootDocs() {
		XdsDocs roots = new XdsDocs();
		// Compares every document with every association. A document is dropped when any RPLC or
		// XFRM_RPLC association targets its id. For example, with documents A and B and an
		// association from B replacing A, only B stays.
		for (XdsDoc d : docs) {
			boolean replaced = false;
			for (XdsAssoc a : assocs)
				replaced |= d.getId().value().equals(a.targetID()) && (a.isOfType("RPLC") || a.isOfType("XFRM_RPLC"));
			if (!replaced)
				roots.add(d);
		}
		return roots;
	}

	public XdsStatusParser status() throws SException {
		return new XdsStatusParser(body, stl);
	}

	/** Throws the first registry error of a failed response. */
	public void checkQueryRsp(STL stl, String location) throws SException {
		// Each call parses the status again from the body.
		XdsStatusParser status = status();
		if (status.failed()) {
			// The first registry error is thrown as it was received. A failure without errors gets
			// a generic XDSRegistryError carrying the status text. Partial success only logs a
			// warning and returns normally.
			if (!status.registryErrors().isEmpty())
				throw status.registryErrors().get(0);
			throw new SException(SExceptionInfoXDS.IHE_XDSRegistryError, "query failed: " + status, location);
		}
		if (status.partialSuccess())
			stl.warn("query partially failed: " + status);
	}
}
