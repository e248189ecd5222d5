/*
 * Reads a retrieve request at construction. Document requests are collected from anywhere under
 * the root, while study requests and transfer syntax lists are read through XdsObjBase.children of
 * the root. The split helpers group requests by home community id. type tells a plain retrieve
 * from an imaging one by the root element's local name.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads a retrieve request (RetrieveDocumentSetRequest, RetrieveImagingDocumentSetRequest).
 */
public class XdsRetrieveRqParser extends XdsParser {

	public enum XdsRetrievType {
		RetrieveDocumentSetRequest, RetrieveImagingDocumentSetRequest
	}

	private final List<XdsRetrieveItem> items = new ArrayList<XdsRetrieveItem>();
	private final List<XdsIStudyItem> studies = new ArrayList<XdsIStudyItem>();
	private final List<String> transferSyntaxUIDs = new ArrayList<String>();

	public XdsRetrieveRqParser(Element body, STL stl) throws SException {
		super(body, stl);
		// descendants searches the whole subtree, so DocumentRequest elements nested at any depth
		// end up in items.
		for (Element e : descendants(this.body, XDSB_NS, "DocumentRequest"))
			items.add(new XdsRetrieveItem(e));
		for (Element e : XdsObjBase.children(this.body, "StudyRequest"))
			studies.add(new XdsIStudyItem(e));
		for (Element l : XdsObjBase.children(this.body, "TransferSyntaxUIDList"))
			for (Element e : XdsObjBase.children(l, "TransferSyntaxUID"))
				transferSyntaxUIDs.add(e.getTextContent().trim());
	}

	/** the studies of an imaging retrieve (RAD-69), in request order */
	public List<XdsIStudyItem> studies() {
		return studies;
	}

	/** the transfer syntaxes an imaging retrieve asks for, in request order */
	public List<String> transferSyntaxUIDList() {
		return transferSyntaxUIDs;
	}

	public List<XdsRetrieveItem> items() {
		return items;
	}

	/** the document unique ids */
	public String[] itemsToArray() {
		// Keeps the order of items. Two requests for "1.1" and "1.2" give {"1.1", "1.2"}.
		String[] a = new String[items.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = items.get(i).docUid();
		return a;
	}

	public XdsRetrievType type() {
		// Any root local name other than RetrieveImagingDocumentSetRequest counts as a plain
		// document retrieve.
		return "RetrieveImagingDocumentSetRequest".equals(body.getLocalName()) ? XdsRetrievType.RetrieveImagingDocumentSetRequest
				: XdsRetrievType.RetrieveDocumentSetRequest;
	}

	/** the document requests by their home community id, in request order */
	public Map<String, List<XdsRetrieveItem>> splitToCommunities() {
		Map<String, List<XdsRetrieveItem>> m = new LinkedHashMap<String, List<XdsRetrieveItem>>();
		// The LinkedHashMap keeps communities in order of first appearance. For example, items
		// with hcIDs A, B, A give {A=[1st, 3rd], B=[2nd]}. A null hcID is grouped under its own
		// null key.
		for (XdsRetrieveItem i : items)
			m.computeIfAbsent(i.hcID(), k -> new ArrayList<XdsRetrieveItem>()).add(i);
		return m;
	}

	/** the study requests of an imaging retrieve by the home community id of their first document request, in request order */
	public Map<String, List<XdsIStudyItem>> splitToCommunitiesImaging() {
		Map<String, List<XdsIStudyItem>> m = new LinkedHashMap<String, List<XdsIStudyItem>>();
		// Builds new XdsIStudyItem objects from the DOM instead of reusing the studies list. Each
		// study is keyed by the hcID of the first document of its first series.
		for (Element e : XdsObjBase.children(body, "StudyRequest")) {
			XdsIStudyItem study = new XdsIStudyItem(e);
			m.computeIfAbsent(study.series().get(0).items().get(0).hcID(), k -> new ArrayList<XdsIStudyItem>()).add(study);
		}
		return m;
	}

	/** the imaging retrieve's TransferSyntaxUIDList, or null */
	public Element tsxElement() {
		List<Element> l = XdsObjBase.children(body, "TransferSyntaxUIDList");
		// Only the first TransferSyntaxUIDList is returned when the root has several.
		return l.isEmpty() ? null : l.get(0);
	}

	/** @throws SException XDSMissingHomeCommunityId when a document request has no home community id */
	public void checkHomeIdExists(STL stl) throws SException {
		// Items are checked in request order, so the exception names the first one lacking an id.
		// A null id and an empty id both fail. The debug line is logged only when every item
		// passes.
		for (XdsRetrieveItem i : items)
			if (i.hcID() == null || i.hcID().isEmpty())
				throw new SException(SExceptionInfoXDS.IHE_XDSMissingHomeCommunityId, "document request " + i.docUid() + " has no HomeCommunityId",
						"XdsRetrieveRqParser");
		stl.debug("all " + items.size() + " document requests have a home community id");
	}
}
