/*
 * Writes the ebRIM SubmitObjectsRequest for a single source document into one RegistryObjectList.
 * The list holds the document's ExtrinsicObject with its slots, classifications and external
 * identifiers, then the submission set from MetadataUpdateCreator, then the associations between
 * them. All elements are built with the static helpers of MetadataUpdateCreator, which skip null
 * values. create() writes the ids it assigns back into the document and submission set metadata,
 * so XdsSourceRequest can reuse the document's id and a second call reuses both ids.
 */
package com.lanbelor.xds.source.metadata;

import static com.lanbelor.xds.source.metadata.MetadataUpdateCreator.add;
import static com.lanbelor.xds.source.metadata.MetadataUpdateCreator.association;
import static com.lanbelor.xds.source.metadata.MetadataUpdateCreator.classification;
import static com.lanbelor.xds.source.metadata.MetadataUpdateCreator.code;
import static com.lanbelor.xds.source.metadata.MetadataUpdateCreator.identifier;
import static com.lanbelor.xds.source.metadata.MetadataUpdateCreator.localized;
import static com.lanbelor.xds.source.metadata.MetadataUpdateCreator.slot;

import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xds.util.DateFormater;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the SubmitObjectsRequest of one document: its document entry, the submission set with the HasMember
 * association, and, when the document names a parent, the association to it (e.g. RPLC). A document or submission
 * set without entryUUID gets a new one (set on its metadata).
 */
public class MetadataCreator {

	private static final String STABLE = "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1";

	private final SourceDocument document;
	private final SubmissionSetMetadata submissionSet;

	/** @param folder a folder to file the document in; the callers give none (null) */
	public MetadataCreator(SourceDocumentItem document, SubmissionSetMetadata submissionSet, Object folder) {
		// The document must be a SourceDocument, else the cast throws; the folder argument is
		// ignored.
		this.document = (SourceDocument) document;
		this.submissionSet = submissionSet;
	}

	public Document create() throws ParserConfigurationException {
		Document d = XmlCreator.createDocumentWithNS("lcm:SubmitObjectsRequest", XdsParser.LCM_NS);
		Element rq = d.getDocumentElement();
		Element list = add(rq, "RegistryObjectList");
		DocumentMetadata m = document.getMetadata();
		// Assigned before the entry is written, because the entry, its classifications and the
		// associations all refer to this id.
		if (m.getUUID() == null)
			m.setUUID("urn:uuid:" + UUID.randomUUID());
		documentEntry(list, m);
		String ssId = MetadataUpdateCreator.submissionSet(list, submissionSet);
		// Stored back so that a repeated create() reuses the same submission set id.
		submissionSet.setUUID(ssId);
		// HasMember runs from the submission set to the document, and its SubmissionSetStatus slot
		// marks the document as Original.
		slot(association(list, "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember", ssId, m.getUUID()), "SubmissionSetStatus", "Original");
		// For example, relationship RPLC gives type urn:ihe:iti:2007:AssociationType:RPLC, running
		// from the new document to the parent id; without a parent id, no association is written.
		if (m.getParentDocumentID() != null)
			association(list, "urn:ihe:iti:2007:AssociationType:" + m.getParentDocumentRelationship(), m.getUUID(), m.getParentDocumentID());
		return d;
	}

	private void documentEntry(Element list, DocumentMetadata m) {
		String id = m.getUUID();
		Element eo = add(list, "ExtrinsicObject");
		eo.setAttribute("id", id);
		eo.setAttribute("objectType", STABLE);
		eo.setAttribute("mimeType", m.getMimeType() != null ? m.getMimeType().getKey() : "application/octet-stream");
		// creationTime falls back to now; every other time slot is left out when it is unset.
		time(eo, "creationTime", m.getCreationTimeCalendar() != null ? m.getCreationTimeCalendar() : Calendar.getInstance());
		value(eo, "languageCode", m.getLanguageCode());
		value(eo, "legalAuthenticator", m.getLegalAuthenticator());
		value(eo, "hash", m.getHash());
		value(eo, "size", m.getSize() != null ? m.getSize().toString() : null);
		value(eo, "repositoryUniqueId", m.getRepositoryUniqueID());
		time(eo, "serviceStartTime", m.getServiceStartTimeCalendar());
		time(eo, "serviceStopTime", m.getServiceStopTimeCalendar());
		value(eo, "sourcePatientId", m.getSourceRecordTargetID());
		values(eo, "sourcePatientInfo", m.getSourceRecordTargetInfo());
		values(eo, XdsDoc.T_RefIdList.getName(), m.getReferenceIdList());
		// Custom slots follow the standard ones; a name that matches an existing slot adds its
		// values to that slot, because slot() reuses any slot that XdsObjBase.slot finds.
		for (Map.Entry<String, List<String>> e : m.getCustomSlotMap().entrySet())
			values(eo, e.getKey(), e.getValue());
		localized(eo, "Name", m.getName());
		localized(eo, "Description", m.getDescription());
		for (AuthorMetadata a : m.getAuthor()) {
			// Each author gets one classification with an empty node representation, and the
			// author details are carried as slots on it.
			Element c = classification(eo, XdsObjBase.DOC_AUTHOR, id, "");
			value(c, "authorPerson", a.getAuthorPerson());
			values(c, "authorInstitution", a.getAuthorInstitution());
			values(c, "authorRole", a.getAuthorRole());
			values(c, "authorSpecialty", a.getAuthorSpeciality());
			values(c, "authorTelecommunication", a.getAuthorTelecommunication());
		}
		// code() writes nothing for a null code, and each confidentiality or event code gets its
		// own classification.
		code(eo, XdsDoc.T_ClassCode.getId(), id, m.getClassCode());
		for (IHEClassification c : m.getConfidentialityCode())
			code(eo, XdsDoc.T_ConfidentialityCode.getId(), id, c);
		for (IHEClassification c : m.getEventCode())
			code(eo, XdsDoc.T_EventCode.getId(), id, c);
		code(eo, XdsDoc.T_FormatCode.getId(), id, m.getFormatCode());
		code(eo, XdsDoc.T_HealthcareFacilityTypeCode.getId(), id, m.getHealthcareFacilityCode());
		code(eo, XdsDoc.T_PracticeSettingCode.getId(), id, m.getPracticeSettingCode());
		code(eo, XdsDoc.T_TypeCode.getId(), id, m.getTypeCode());
		// identifier() leaves out null ids; each id it writes carries its XDS attribute name as a
		// localized Name.
		identifier(eo, XdsDoc.T_PatId.getId(), id, m.getPatientID(), "XDSDocumentEntry.patientId");
		identifier(eo, XdsDoc.T_UniqueID.getId(), id, m.getUniqueID(), "XDSDocumentEntry.uniqueId");
	}

	private static void value(Element parent, String name, String value) {
		if (value != null)
			slot(parent, name, value);
	}

	private static void values(Element parent, String name, List<String> values) {
		if (values != null)
			for (String v : values)
				slot(parent, name, v);
	}

	private static void time(Element parent, String name, Calendar time) {
		if (time == null)
			return;
		slot(parent, name, DateFormater.formatDate(time));
	}
}
