/*
 * Maps a stored query id to a readable query name through one fixed table built when the class
 * loads. Ids outside the table pass through unchanged, so callers always get a printable value.
 */
package com.lanbelor.xds.parser.util;

import java.util.Map;

/** Names of the IHE stored queries (ITI-18) by their ids. */
public final class XdsIdentifier {

	/**
	 * Map.ofEntries builds an unmodifiable map and fails at class initialization if two entries
	 * share a key, so each id appears once.
	 */
	private static final Map<String, String> QUERIES = Map.ofEntries(
			Map.entry("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", "FindDocuments"),
			Map.entry("urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492", "FindDocumentsByReferenceId"),
			Map.entry("urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9", "FindSubmissionSets"),
			Map.entry("urn:uuid:958f3006-baad-4929-a4de-ff1114824431", "FindFolders"),
			Map.entry("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3", "GetAll"),
			Map.entry("urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4", "GetDocuments"),
			Map.entry("urn:uuid:5737b14c-8a1a-4539-b659-e03a34a5e1e4", "GetFolders"),
			Map.entry("urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155", "GetAssociations"),
			Map.entry("urn:uuid:bab9529a-4a10-40b3-a01f-f68a615d247a", "GetDocumentsAndAssociations"),
			Map.entry("urn:uuid:51224314-5390-4169-9b91-b1980040715a", "GetSubmissionSets"),
			Map.entry("urn:uuid:e8e3cb2c-e39c-46b9-99e4-c12f57260b83", "GetSubmissionSetAndContents"),
			Map.entry("urn:uuid:b909a503-523d-4517-8acf-8e5834dfc4c7", "GetFolderAndContents"),
			Map.entry("urn:uuid:10cae35a-c7f9-4cf5-b61e-fc3278ffb578", "GetFoldersForDocument"),
			Map.entry("urn:uuid:d90e5407-b356-4d91-a89f-873917b4b0e6", "GetRelatedDocuments"));

	private XdsIdentifier() {
	}

	/** the stored query's name, or the id itself when it is no IHE stored query */
	public static String getXdsQueryActionForID(String storedQueryId) {
		// The GetAll id gives "GetAll", while an unknown id such as "urn:uuid:x" comes back as
		// itself. A null id throws NullPointerException, because maps from Map.ofEntries reject
		// null lookups.
		return QUERIES.getOrDefault(storedQueryId, storedQueryId);
	}
}
