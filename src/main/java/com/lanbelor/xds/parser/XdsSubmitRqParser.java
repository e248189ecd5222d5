/*
 * Adds derived-document analysis to the shared submit parsing. getChildDocs links each submitted
 * document to the documents it derives from and to the submission sets and folders that hold it.
 * repositoryUid reads the repository id from the documents' metadata. getChildDocs rewrites each
 * document's parent list in place, so repeated calls give the same result.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsMissingRef;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsParent;

import org.w3c.dom.Element;

/**
 * Reads a submit request (ProvideAndRegisterDocumentSet-b, RegisterDocumentSet-b, UpdateDocumentSet).
 */
public class XdsSubmitRqParser extends XdsSubmitRqQueryRspParser {

	/** the association types by which a new document derives from an earlier one */
	private static final String[] DERIVING = { "RPLC", "APND", "XFRM", "XFRM_RPLC", "signs" };

	public XdsSubmitRqParser(Element body, STL stl) throws SException {
		super(body, stl);
	}

	/**
	 * The submitted documents that derive from another document (source of an RPLC, APND, XFRM, XFRM_RPLC or signs
	 * association), each with its parents set: the submission sets and folders it is a member of and the documents it
	 * derives from (those the request does not carry as XdsMissingRef).
	 */
	public XdsDocs getChildDocs() {
		XdsDocs children = new XdsDocs();
		for (XdsDoc d : getDocs()) {
			String id = d.getId().value();
			// Cleared first so that repeated calls do not pile up duplicate parents. Every
			// document's earlier parents are lost here, including documents that are not returned.
			d.getParents().clear();
			for (String type : DERIVING)
				for (XdsAssoc a : getAssocWithType(type, id, null)) {
					XdsObjBase target = getDocs().objForID(a.targetID());
					d.getParents().add(new XdsParent<XdsObjBase>(target != null ? target : new XdsMissingRef(a.targetID())));
				}
			// A document that derives from nothing is left out of the result, with its parent list
			// empty.
			if (d.getParents().isEmpty())
				continue;
			for (XdsAssoc a : getAssocWithType("HasMember", null, id)) {
				// Submission sets are searched before folders. A HasMember source found in neither
				// is ignored.
				XdsObjBase source = getSubSets().objForID(a.sourceID());
				if (source == null)
					source = getFodlers().objForID(a.sourceID());
				if (source != null)
					d.getParents().add(new XdsParent<XdsObjBase>(source));
			}
			children.add(d);
		}
		return children;
	}

	/**
	 * the repositoryUniqueId of the first document (firstOnly) or of the first document that has one; null when it has
	 * none (a provide and register names no repository)
	 */
	public String repositoryUid(boolean firstOnly) throws SException {
		// With firstOnly and no documents, the loop runs over the empty full list and null is
		// returned. For documents [one without an id, one with "1.2.3"], firstOnly gives null and
		// the full scan gives "1.2.3".
		for (XdsDoc d : firstOnly && !getDocs().isEmpty() ? getDocs().subList(0, 1) : getDocs())
			if (XdsDoc.T_RepositoryUniqueId.read(d, false) != null)
				return XdsDoc.T_RepositoryUniqueId.read(d, false).value();
		return null;
	}
}
