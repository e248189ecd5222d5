/*
 * Holds one document entry's parsed metadata. ResultParser creates it from an ExtrinsicObject's id
 * and fills the inherited fields plus status, home community and submission set. dump() extends
 * the inherited key map with the two extra fields.
 */
package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.DocumentMetadata;

import java.util.HashMap;

/**
 * The metadata of a document entry as a registry returns it or a submit carries it: the document
 * metadata plus the availability status, the home community and the submission set it came with.
 * <p/>
 * {@link #dump()} adds to the keys of {@link DocumentMetadata}: availabilityStatus,
 * homeCommunityId.
 */
public class DocumentItem extends DocumentMetadata {

	/**
	 * Null when the ExtrinsicObject had no status attribute; parseAll with approvedOnly keeps such
	 * documents.
	 */
	private String status = null;
	private String homeCommunityID = null;
	/**
	 * Several documents may share the same SubmissionSetItem instance when they belong to one set.
	 */
	private SubmissionSetItem submissionSet = null;

	/**
	 * @param entryUUID the entryUUID (ExtrinsicObject/@id)
	 */
	public DocumentItem(String entryUUID) {
		setUUID(entryUUID);
	}

	/** The availabilityStatus (ExtrinsicObject/@status), e.g. urn:oasis:names:tc:ebxml-regrep:StatusType:Approved. */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHomeCommunityID() {
		return homeCommunityID;
	}

	public void setHomeCommunityID(String homeCommunityID) {
		this.homeCommunityID = homeCommunityID;
	}

	/** The submission set of the message the document was read from; null when it had none. */
	public SubmissionSetItem getSubmissionSet() {
		return submissionSet;
	}

	public void setSubmissionSet(SubmissionSetItem submissionSet) {
		this.submissionSet = submissionSet;
	}

	@Override
	public HashMap<String, String> dump() {
		// Keys are added only for non-null values. A missing status or home community leaves its
		// key absent rather than mapped to null.
		HashMap<String, String> map = super.dump();
		if (status != null)
			map.put("availabilityStatus", status);
		if (homeCommunityID != null)
			map.put("homeCommunityId", homeCommunityID);
		return map;
	}
}
