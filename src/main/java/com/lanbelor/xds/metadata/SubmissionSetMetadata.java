/*
 * Holds a submission set's attributes behind plain getters and setters, and flattens them with
 * dump into a string map for a transaction cache. dump first writes each value under its bare IHE
 * name using DocumentMetadata's static helpers, then copies every entry under the "submissionSet_"
 * prefix. toString prints that map sorted by key. Authors start as an empty list, intended
 * recipients as null, and every other field as null until it is set.
 */
package com.lanbelor.xds.metadata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * The metadata of a submission set (ebRIM RegistryPackage classified as SubmissionSet).
 * <p/>
 * {@link #dump()} gives one map entry per set value. Its keys are the IHE attribute names with the
 * prefix "submissionSet_", so they do not overwrite the document keys when both are dumped
 * into one transaction cache (see {@link DocumentMetadata} for the forms):
 * submissionSet_entryUUID, submissionSet_uniqueId, submissionSet_patientId, submissionSet_sourceId,
 * submissionSet_submissionTime (UTC "yyyyMMddHHmmss"), submissionSet_title (Name),
 * submissionSet_comments (Description), submissionSet_contentTypeCode /
 * submissionSet_contentTypeCodeScheme / submissionSet_contentTypeCodeDisplay,
 * submissionSet_intendedRecipient[i] ("organisation|person|telecommunication"), and for author i
 * submissionSet_authorPerson[i], submissionSet_authorInstitution[i][j], submissionSet_authorRole[i][j],
 * submissionSet_authorSpecialty[i][j], submissionSet_authorTelecommunication[i][j].
 */
public class SubmissionSetMetadata {

	/** The prefix of every {@link #dump()} key. */
	private static final String DUMP_PREFIX = "submissionSet_";

	private String uuid = null;
	private String uniqueID = null;
	private String patientID = null;
	private String sourceID = null;
	private Calendar submissionTime = null;
	private String name = null;
	private String description = null;
	/**
	 * Starts as an empty mutable list, so callers can add authors through getAuthor without
	 * calling setAuthor first. setAuthor replaces the list reference itself.
	 */
	private List<AuthorMetadata> author = new ArrayList<AuthorMetadata>();
	private IHEClassification contentTypeCode = null;
	/**
	 * Unlike author, this starts as null. dump checks for null before reading it, so an unset
	 * recipient list simply adds no keys.
	 */
	private List<IntendedRecipient> intendedRecipients = null;

	public SubmissionSetMetadata() {
	}

	/** The entryUUID (RegistryPackage/@id). */
	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	/** Sets a new unique ID, an OID "2.25.&lt;UUID as integer&gt;". */
	public void createUniqueID() {
		// Overwrites any unique id that was already set.
		this.uniqueID = com.lanbelor.xds.util.OIDFactory.getInstance().newOID();
	}

	public String getPatientID() {
		return patientID;
	}

	public void setPatientID(String patientID) {
		this.patientID = patientID;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public Calendar getSubmissionTimeCalendar() {
		return submissionTime;
	}

	public void setSubmissionTime(Calendar submissionTime) {
		this.submissionTime = submissionTime;
	}

	/** The title (Name). */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The comments (Description). */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The authors; the list itself may be changed. */
	public List<AuthorMetadata> getAuthor() {
		return author;
	}

	public void setAuthor(List<AuthorMetadata> author) {
		this.author = author;
	}

	public IHEClassification getContentTypeCode() {
		return contentTypeCode;
	}

	public void setContentTypeCode(IHEClassification contentTypeCode) {
		this.contentTypeCode = contentTypeCode;
	}

	/** The intended recipients; may be null. */
	public List<IntendedRecipient> getIntendedRecipients() {
		return intendedRecipients;
	}

	public void setIntendedRecipients(List<IntendedRecipient> intendedRecipients) {
		this.intendedRecipients = intendedRecipients;
	}

	/** The set metadata values, keyed as the class comment describes. */
	public HashMap<String, String> dump() {
		// The DocumentMetadata helpers are called with bare attribute names, so the keys are
		// collected unprefixed in this map and renamed in the copy loop at the end.
		HashMap<String, String> m = new HashMap<String, String>();
		DocumentMetadata.put(m, "entryUUID", uuid);
		DocumentMetadata.put(m, "uniqueId", uniqueID);
		DocumentMetadata.put(m, "patientId", patientID);
		DocumentMetadata.put(m, "sourceId", sourceID);
		DocumentMetadata.put(m, "submissionTime", DocumentMetadata.formatTime(submissionTime));
		DocumentMetadata.put(m, "title", name);
		DocumentMetadata.put(m, "comments", description);
		DocumentMetadata.putCode(m, "contentTypeCode", "", contentTypeCode);
		// Indices follow list positions, so a null entry is skipped but leaves a gap. For example,
		// recipients [a, null, b] give intendedRecipient[0] and intendedRecipient[2].
		if (intendedRecipients != null)
			for (int i = 0; i < intendedRecipients.size(); i++)
				if (intendedRecipients.get(i) != null)
					m.put("intendedRecipient[" + i + "]", intendedRecipients.get(i).toString());
		DocumentMetadata.putAuthors(m, author);
		// Every key gets the prefix, including those added by putAuthors. For example, "entryUUID"
		// becomes "submissionSet_entryUUID".
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : m.keySet())
			map.put(DUMP_PREFIX + key, m.get(key));
		return map;
	}

	@Override
	public String toString() {
		// The TreeMap sorts the keys, so the output order is stable, unlike the HashMap that dump
		// returns.
		return getClass().getSimpleName() + new TreeMap<String, String>(dump());
	}
}
