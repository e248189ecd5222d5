/*
 * Provides the ebRIM building blocks that MetadataCreator and the deprecation request share, with
 * all elements made in the RIM namespace under the rim: prefix. submissionSet writes a
 * RegistryPackage and the Classification that marks it as a submission set, then returns its id,
 * which association links to document entries. slot merges values into a slot of the same name,
 * and code, identifier and localized skip null input, so callers can pass optional metadata
 * straight through.
 */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xds.util.DateFormater;

import java.util.Calendar;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds metadata update requests (ITI-57 UpdateDocumentSet bodies).
 */
public class MetadataUpdateCreator {

	private static final String RIM = XdsObjBase.RIM_NS;

	/**
	 * A SubmitObjectsRequest with the submission set and, per document entry, an UpdateAvailabilityStatus
	 * association from Approved to Deprecated.
	 */
	public Document createDeprecateDocuments(String[] entryUUIDs, SubmissionSetMetadata ssm) throws ParserConfigurationException {
		Document d = XmlCreator.createDocumentWithNS("lcm:SubmitObjectsRequest", XdsParser.LCM_NS);
		Element rq = d.getDocumentElement();
		Element list = add(rq, "RegistryObjectList");
		String ssId = submissionSet(list, ssm);
		// Each entry UUID gets an association from the submission set that moves its status from
		// Approved to Deprecated; an empty array leaves only the submission set, and a null one
		// throws.
		for (String uuid : entryUUIDs) {
			Element as = association(list, "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus", ssId, uuid);
			slot(as, "OriginalStatus", "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
			slot(as, "NewStatus", "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated");
		}
		return d;
	}

	/** The submission set (with its classification node) added to the list; its entryUUID. */
	static String submissionSet(Element list, SubmissionSetMetadata ssm) {
		// An existing entryUUID is reused; otherwise a new one is made, and only the returned
		// value carries it, since ssm is not changed here.
		String ssId = ssm.getUUID() != null ? ssm.getUUID() : "urn:uuid:" + UUID.randomUUID();
		Element ss = add(list, "RegistryPackage");
		ss.setAttribute("id", ssId);
		ss.setAttribute("objectType", "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage");
		// Submission time falls back to now.
		Calendar time = ssm.getSubmissionTimeCalendar() != null ? ssm.getSubmissionTimeCalendar() : Calendar.getInstance();
		slot(ss, "submissionTime", DateFormater.formatDate(time));
		localized(ss, "Name", ssm.getName());
		localized(ss, "Description", ssm.getDescription());
		// A null author list or institution list counts as empty, and only person and institution
		// are written for submission set authors.
		for (AuthorMetadata a : ssm.getAuthor() != null ? ssm.getAuthor() : java.util.List.<AuthorMetadata>of()) {
			Element c = classification(ss, XdsObjBase.SUBSET_AUTHOR, ssId, "");
			if (a.getAuthorPerson() != null)
				slot(c, "authorPerson", a.getAuthorPerson());
			for (String i : a.getAuthorInstitution() != null ? a.getAuthorInstitution() : java.util.List.<String>of())
				slot(c, "authorInstitution", i);
		}
		code(ss, XdsSubSet.T_ContentTypeCode.getId(), ssId, ssm.getContentTypeCode());
		identifier(ss, XdsSubSet.T_UniqueID.getId(), ssId, ssm.getUniqueID(), "XDSSubmissionSet.uniqueId");
		identifier(ss, XdsSubSet.T_SourceID.getId(), ssId, ssm.getSourceID(), "XDSSubmissionSet.sourceId");
		identifier(ss, XdsSubSet.T_PatId.getId(), ssId, ssm.getPatientID(), "XDSSubmissionSet.patientId");
		// Lists this Classification beside the package rather than inside it, tying the package id
		// to XdsSubSet.NODE.
		Element node = add(list, "Classification");
		node.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		node.setAttribute("classifiedObject", ssId);
		node.setAttribute("classificationNode", XdsSubSet.NODE);
		return ssId;
	}

	static Element association(Element list, String type, String source, String target) {
		Element as = add(list, "Association");
		// Every association gets a fresh random id, so calling this twice adds two distinct
		// associations.
		as.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		as.setAttribute("associationType", type);
		as.setAttribute("sourceObject", source);
		as.setAttribute("targetObject", target);
		return as;
	}

	static void localized(Element parent, String element, String value) {
		if (value != null)
			add(add(parent, element), "LocalizedString").setAttribute("value", value);
	}

	static Element add(Element parent, String localName) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(RIM, "rim:" + localName));
	}

	/**
	 * Looks up a slot of this name with XdsObjBase.slot and creates a Slot with an empty ValueList
	 * only when none is found; the value then goes into the first ValueList. For example, slot(p,
	 * "a", "1") followed by slot(p, "a", "2") gives one slot a with two values when the lookup
	 * finds the first slot.
	 */
	static void slot(Element parent, String name, String value) {
		Element s = XdsObjBase.slot(parent, name);
		if (s == null) {
			s = add(parent, "Slot");
			s.setAttribute("name", name);
			add(s, "ValueList");
		}
		add(XdsObjBase.children(s, "ValueList").get(0), "Value").setTextContent(value);
	}

	static Element classification(Element parent, String scheme, String classified, String node) {
		Element c = add(parent, "Classification");
		c.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		c.setAttribute("classificationScheme", scheme);
		c.setAttribute("classifiedObject", classified);
		// Author classifications pass an empty node, and code classifications pass the code's node
		// representation.
		c.setAttribute("nodeRepresentation", node);
		return c;
	}

	/** A classification with the code, its coding scheme and display name; nothing for a null code. */
	static void code(Element parent, String scheme, String classified, IHEClassification code) {
		if (code == null)
			return;
		Element c = classification(parent, scheme, classified, code.getNodeRepresentation());
		slot(c, "codingScheme", code.getCodingScheme());
		localized(c, "Name", code.getDisplayName());
	}

	static void identifier(Element parent, String scheme, String registryObject, String value, String name) {
		if (value == null)
			return;
		Element e = add(parent, "ExternalIdentifier");
		e.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		e.setAttribute("identificationScheme", scheme);
		e.setAttribute("registryObject", registryObject);
		e.setAttribute("value", value);
		// The Name holds the XDS attribute name, such as XDSDocumentEntry.uniqueId, not the id
		// value.
		add(add(e, "Name"), "LocalizedString").setAttribute("value", name);
	}
}
