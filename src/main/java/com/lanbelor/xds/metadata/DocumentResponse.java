/*
 * Holds one retrieved document's id, MIME type and raw bytes. getDocumentStream reads those bytes
 * and toString summarizes the document by its byte count.
 */
package com.lanbelor.xds.metadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A retrieved document: its unique id, mime type and content.
 */
public class DocumentResponse {

	private final String uniqueID;
	private final String mimeType;
	private final byte[] content;

	public DocumentResponse(String uniqueID, String mimeType, byte[] content) {
		this.uniqueID = uniqueID;
		this.mimeType = mimeType;
		this.content = content;
	}

	/**
	 * Each call wraps the same array in a new stream positioned at the start, so the content can
	 * be read more than once.
	 */
	public InputStream getDocumentStream() {
		return new ByteArrayInputStream(content);
	}

	@Override
	public String toString() {
		return uniqueID + " (" + mimeType + ", " + content.length + " bytes)";
	}
}
