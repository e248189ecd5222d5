/*
 * Builds the registry part of a merged retrieve response from three kinds of call.
 * addRegistryResponse records each community answer that was not successful, and hasSuccess
 * records that some document came back. addRegistryErrorList must come last, because it reads both
 * records and derives the merged status from them. All calls share one rs:RegistryResponse, which
 * is found or created on each call, so repeated calls never duplicate it.
 */
package com.lanbelor.xds.builder;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The registry part of a merged retrieve response (RetrieveDocumentSetResponse): its rs:RegistryResponse (first child)
 * with the status and the RegistryErrorList of the transaction's errors. Status: Success without errors, with errors
 * PartialSuccess when a document was returned, else Failure.
 */
public class XdsRepositoryResponseBuilder {

	private static final String RS = XdsParser.RS_NS;
	private static final String SUCCESS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
	private static final String PARTIAL_SUCCESS = "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess";
	private static final String FAILURE = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";

	/**
	 * Set by hasSuccess; once there are failures, it decides between PartialSuccess and Failure.
	 */
	private boolean success = false;
	/**
	 * Status strings of the community answers that were not successful; a single entry rules out
	 * Success even when the error list is empty.
	 */
	private final List<String> notSuccessful = new ArrayList<String>();

	/** marks that a document was returned */
	public void hasSuccess() {
		this.success = true;
	}

	/**
	 * Adds a community's answer: its status counts for the merged status (its registry errors reach the response
	 * through the transaction, see addRegistryErrorList).
	 */
	public void addRegistryResponse(Element responseRoot, Element communityRspBodyRoot, STL stl) throws SException {
		// Called only for its side effect: it makes sure the RegistryResponse exists before any
		// status is set on it.
		registryResponse(responseRoot);
		XdsStatusParser status = new XdsStatusParser(communityRspBodyRoot, stl);
		if (!status.success())
			notSuccessful.add(status.statusStr());
	}

	/**
	 * Adds the transaction's errors (exceptions and partial exceptions, each once, as the registry response lists them)
	 * and sets the merged status.
	 */
	public void addRegistryErrorList(Element responseRoot, XdsTransactionInstance trans) throws SException {
		Element rr = registryResponse(responseRoot);
		Element list = new XdsRegistryResponseBuilder(rr).createRegistryErrorList(trans);
		int errors = list.getChildNodes().getLength();
		// The list is attached only when it holds errors and is not already in the tree, so an
		// empty RegistryErrorList never appears and an attached list is not appended a second
		// time.
		if (errors > 0 && list.getParentNode() == null)
			rr.appendChild(list);
		boolean failures = errors > 0 || !notSuccessful.isEmpty();
		// Example: no errors, but one community answered Failure and a document was returned,
		// gives PartialSuccess; the same without a returned document gives Failure; no errors and
		// no failed community gives Success.
		rr.setAttribute("status", !failures ? SUCCESS : success ? PARTIAL_SUCCESS : FAILURE);
		trans.stl().debug("merged retrieve response: status " + rr.getAttribute("status") + ", " + errors + " errors");
	}

	/** the rs:RegistryResponse of the response, made its first child when missing */
	private static Element registryResponse(Element responseRoot) {
		for (Node n = responseRoot.getFirstChild(); n != null; n = n.getNextSibling())
			if (RS.equals(n.getNamespaceURI()) && "RegistryResponse".equals(n.getLocalName()))
				return (Element) n;
		// When the root has no children, getFirstChild is null and insertBefore appends, so the
		// new element still ends up first.
		return (Element) responseRoot.insertBefore(responseRoot.getOwnerDocument().createElementNS(RS, "rs:RegistryResponse"),
				responseRoot.getFirstChild());
	}
}
