/*
 * Splits the first RegistryObjectList under a message body into five typed lists, each in element
 * order: document entries, submission sets, folders, associations and standalone Classifications.
 * The constructor runs parse once, and the lists are then read through the getters or extended by
 * merge. Associations get their target objects only when mapRelations is called after that.
 * changePatientID edits the patient-id ExternalIdentifiers in the XML of every document,
 * submission set and folder, and getPatientID reads one back, preferring a resolver's result.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsAssocs;
import com.lanbelor.xds.parser.obj.XdsClassification;
import com.lanbelor.xds.parser.obj.XdsClassifications;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsFolder;
import com.lanbelor.xds.parser.obj.XdsFolders;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.XdsSubSets;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the registry objects of a message that carries a RegistryObjectList: submissions
 * (ProvideAndRegisterDocumentSet-b, RegisterDocumentSet-b, UpdateDocumentSet), query responses and notifications.
 */
public class XdsSubmitRqQueryRspParser extends XdsParser {

	/**
	 * The five lists are filled only by parse and merge; the getters hand out these same
	 * instances, so a caller that adds to them changes this parser.
	 */
	protected final XdsDocs docs = new XdsDocs();
	protected final XdsSubSets subSets = new XdsSubSets();
	protected final XdsFolders folders = new XdsFolders();
	protected final XdsAssocs assocs = new XdsAssocs();
	protected final XdsClassifications classifications = new XdsClassifications();

	/** an empty parser */
	public XdsSubmitRqQueryRspParser(STL stl) {
		// With a null body nothing is parsed, so every list stays empty and resultFound is false.
		super(null, stl);
	}

	public XdsSubmitRqQueryRspParser(Element body, STL stl) throws SException {
		super(body, stl);
		// Only the first RegistryObjectList is parsed; when there is none, the lists stay empty.
		List<Element> lists = descendants(this.body, XdsObjBase.RIM_NS, "RegistryObjectList");
		if (!lists.isEmpty())
			parse(lists.get(0));
		stl.debug("parsed " + toShortString());
	}

	private void parse(Element list) {
		// Maps each classified object id to its classification node, built first from the
		// list-level Classifications so a RegistryPackage can be sorted even when its
		// Classification comes after it; a later Classification for the same object overwrites an
		// earlier one.
		Map<String, String> nodes = new HashMap<String, String>();
		for (Element c : XdsObjBase.children(list, "Classification"))
			nodes.put(c.getAttribute("classifiedObject"), c.getAttribute("classificationNode"));
		// Only direct Element children are sorted; text and other nodes are skipped, and unknown
		// local names fall to default.
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			switch (e.getLocalName()) {
			case "ExtrinsicObject":
				docs.add(new XdsDoc(e));
				break;
			case "RegistryPackage":
				// A Classification inside the package with a non-empty node overrides the
				// list-level one, and the last such one wins.
				String node = nodes.get(e.getAttribute("id"));
				for (Element c : XdsObjBase.children(e, "Classification"))
					if (!c.getAttribute("classificationNode").isEmpty())
						node = c.getAttribute("classificationNode");
				// Only a package whose node equals XdsFolder.NODE becomes a folder; every other
				// one, including a package with no Classification at all, becomes a submission
				// set.
				if (XdsFolder.NODE.equals(node))
					folders.add(new XdsFolder(e));
				else
					subSets.add(new XdsSubSet(e));
				break;
			case "Association":
				assocs.add(new XdsAssoc(e));
				break;
			// These Classifications also fed the nodes map above, so each is used for sorting and
			// kept as an object.
			case "Classification":
				classifications.add(new XdsClassification(e));
				break;
			default:
				break;
			}
		}
	}

	public XdsDocs getDocs() {
		return docs;
	}

	public XdsSubSets getSubSets() {
		return subSets;
	}

	public XdsFolders getFodlers() {
		return folders;
	}

	public XdsAssocs getAssocs() {
		return assocs;
	}

	public XdsClassifications getClassifications() {
		return classifications;
	}

	/**
	 * Points each association at its target: the document, submission set or folder of this message with the target
	 * id, else a reference (rim:ObjectRef) to the registry object of that id.
	 */
	public void mapRelations() {
		// Must run after parse or merge, since targets are looked up in the current lists;
		// documents are searched first, then submission sets, then folders, and the first object
		// whose id equals the target id wins.
		for (XdsAssoc a : getAssocs()) {
			XdsObjBase target = null;
			for (List<? extends XdsObjBase> l : List.of(getDocs(), getSubSets(), getFodlers()))
				for (XdsObjBase o : l)
					if (target == null && a.targetID().equals(o.getId().value()))
						target = o;
			if (target == null) {
				// The ObjectRef is created in the association's owner document but never appended,
				// so the message XML is unchanged; its wrapper exposes only the id tag.
				Element ref = a.getXmlRef().getOwnerDocument().createElementNS(XdsObjBase.RIM_NS, "rim:ObjectRef");
				ref.setAttribute("id", a.targetID());
				target = new XdsObjBase(ref) {
					@Override
					protected List<XdsTagBase<?>> tags() {
						return List.of(T_ID);
					}
				};
			}
			a.setTarget(target);
		}
	}

	@Override
	public boolean resultFound() {
		// Standalone Classifications do not count, so a list holding only Classifications reports
		// no result.
		return !docs.isEmpty() || !subSets.isEmpty() || !folders.isEmpty() || !assocs.isEmpty();
	}

	/**
	 * The associations of that type (full URN or its last part, e.g. RPLC) and, where given, of that source and
	 * target object.
	 */
	public List<XdsAssoc> getAssocWithType(String assocType, String sourceId, String targetId) {
		// A null source or target id matches any; the type goes through XdsAssoc.isOfType, so
		// "RPLC" matches "urn:ihe:iti:2007:AssociationType:RPLC".
		List<XdsAssoc> l = new ArrayList<XdsAssoc>();
		for (XdsAssoc a : assocs)
			if (a.isOfType(assocType) && (sourceId == null || sourceId.equals(a.sourceID())) && (targetId == null || targetId.equals(a.targetID())))
				l.add(a);
		return l;
	}

	public boolean assocRelationTypeExists(String assocType) {
		return !getAssocWithType(assocType, null, null).isEmpty();
	}

	/**
	 * the patient id the resolver (an XdsPidResolver) finds for the first document entry, else that of the submission
	 * set, else of the first document entry
	 */
	@Override
	public String getPatientID(Object pidResolver) throws SException {
		// The resolver is used only when it is an XdsPidResolver and there is a document; its
		// result is returned as is, without the fallbacks below.
		if (pidResolver instanceof com.lanbelor.xds.util.XdsPidResolver && !docs.isEmpty())
			return ((com.lanbelor.xds.util.XdsPidResolver) pidResolver).patientId(docs.get(0));
		// Both reads are not mandatory, so an absent patient id gives null and the next source is
		// tried; with neither a submission set nor a document the result is null.
		XdsValueString pid = subSets.isEmpty() ? null : XdsSubSet.T_PatId.read(subSets.get(0), false);
		if (pid == null && !docs.isEmpty())
			pid = XdsDoc.T_PatId.read(docs.get(0), false);
		return pid != null ? pid.value() : null;
	}

	public String toShortString() {
		return getClass().getSimpleName() + "[docs=" + docs.size() + ", subSets=" + subSets.size() + ", folders=" + folders.size() + ", assocs="
				+ assocs.size() + "]";
	}

	/** Adds the registry objects of the other parser (their elements stay in the other message). */
	/** Sets the patient id (CX) of every document, submission set and folder of the message. */
	public void changePatientID(String pid, STL stl) {
		// Every ExternalIdentifier whose scheme is any of the three patient-id schemes is set,
		// whichever object kind holds it; other identifiers are left alone.
		for (List<? extends XdsObjBase> l : List.of(getDocs(), getSubSets(), getFodlers()))
			for (XdsObjBase o : l)
				for (Element e : XdsObjBase.children(o.getXmlRef(), "ExternalIdentifier"))
					if (PATIENT_ID_SCHEMES.contains(e.getAttribute("identificationScheme")))
						e.setAttribute("value", pid);
		stl.debug("patient id set to " + pid);
	}

	/**
	 * The scheme ids of the three patient-id tags; being static, the list is built when the class
	 * loads, before changePatientID can use it.
	 */
	private static final List<String> PATIENT_ID_SCHEMES = List.of(XdsDoc.T_PatId.getId(), XdsSubSet.T_PatId.getId(),
			XdsFolder.T_PatId.getId());

	public void merge(XdsQueryRspParser other) {
		// The other parser's objects are added as they are, not copied and not checked for
		// duplicates; the added associations find targets among all lists only when mapRelations
		// runs afterwards.
		docs.addAll(other.getDocs());
		subSets.addAll(other.getSubSets());
		folders.addAll(other.getFodlers());
		assocs.addAll(other.getAssocs());
		classifications.addAll(other.getClassifications());
	}
}
