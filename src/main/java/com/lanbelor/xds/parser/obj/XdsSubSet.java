/*
 * Defines the submission set's tags, with the reader each one uses, and lists them in TAGS.
 * getValue(String) and getTagNN search that list, while reading, caching and editing come from
 * XdsObjBase.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.tagreader.XdsTagReaderFac;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.parser.tags.XdsTagClassification;
import com.lanbelor.xds.parser.tags.XdsTagDate;
import com.lanbelor.xds.parser.tags.XdsTagString;
import com.lanbelor.xds.parser.tags.XdsTagStringList;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A submission set (ebRIM RegistryPackage classified as submission set).
 */
public class XdsSubSet extends XdsObjBase {

	public static final String NODE = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";

	/**
	 * For external identifier tags, the id is the identification scheme matched on
	 * ExternalIdentifier elements. The name is a second key that getValue(String) accepts.
	 */
	public static final XdsTagString T_UniqueID = new XdsTagString("urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8", "uniqueId", XdsTagReaderFac.getTagReaderExternalIdentifier());
	public static final XdsTagString T_PatId = new XdsTagString("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446", "patientId", XdsTagReaderFac.getTagReaderExternalIdentifier());
	public static final XdsTagString T_SourceID = new XdsTagString("urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832", "sourceId", XdsTagReaderFac.getTagReaderExternalIdentifier());
	/**
	 * Read from the slot of this name in every author classification of the element, merged into
	 * one list.
	 */
	public static final XdsTagStringList T_AuthorInstitution = new XdsTagStringList("authorInstitution", "authorInstitution", XdsTagReaderFac.getTagReaderAuthorSlot());
	public static final XdsTagStringList T_IntendedRecipient = new XdsTagStringList("intendedRecipient", "intendedRecipient", XdsTagReaderFac.getTagReaderSlotList());
	public static final XdsTagDate T_SubmissionTime = new XdsTagDate("submissionTime", "submissionTime", XdsTagReaderFac.getTagReaderSlotDate());
	public static final XdsTagClassification T_ContentTypeCode = new XdsTagClassification("urn:uuid:aa543740-bdda-424e-8c96-df4873be8500", "contentTypeCode", XdsTagReaderFac.getTagReaderClassification());
	/**
	 * The LocalizedString reader looks up the child element by name, so Name is the element read,
	 * while title keys the tag map.
	 */
	public static final XdsTagString T_Name = new XdsTagString("title", "Name", XdsTagReaderFac.getTagReaderLocalizedString());

	/**
	 * getValue(String) returns the first tag in this order whose id or name matches, ignoring
	 * case.
	 */
	private static final List<XdsTagBase<?>> TAGS = Arrays.asList(T_ID, T_Home, T_Lid, T_Status, T_UniqueID, T_PatId, T_SourceID,
			T_AuthorInstitution, T_IntendedRecipient, T_SubmissionTime, T_ContentTypeCode, T_Name);

	public XdsSubSet(Element xmlRef) {
		super(xmlRef);
	}

	/** the tag of that id */
	public static XdsTagBase<?> getTagNN(String tagName) {
		// The lookup is case-sensitive, and an unknown name throws IllegalArgumentException.
		return tagNN(TAGS, tagName);
	}

	@Override
	protected List<XdsTagBase<?>> tags() {
		return TAGS;
	}
}
