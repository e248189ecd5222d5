/*
 * Wraps the document list read from one message so callers always get a non-null list.
 */
package com.lanbelor.xds.query.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The document entries read from one message.
 */
public class PatientContent {

	private final List<DocumentItem> documents;

	/**
	 * @param documents the documents; null gives an empty list
	 */
	public PatientContent(List<DocumentItem> documents) {
		// The given list is kept as it is, not copied, so later changes to it show through
		// getDocuments.
		this.documents = documents != null ? documents : new ArrayList<DocumentItem>();
	}

	/** The documents, in message order; never null. */
	public List<DocumentItem> getDocuments() {
		return documents;
	}
}
