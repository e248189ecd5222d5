/*
 * Pairs a document's content bytes with its metadata. Both references are stored as given and
 * returned as is, so later changes to the byte array show through getContent.
 */
package com.lanbelor.xds.metadata;

/**
 * A document to submit: its content and its metadata.
 */
public class SourceDocument implements SourceDocumentItem {

	private final byte[] content;
	private final DocumentMetadata metadata;

	public SourceDocument(byte[] content, DocumentMetadata metadata) {
		this.content = content;
		this.metadata = metadata;
	}

	public byte[] getContent() {
		return content;
	}

	public DocumentMetadata getMetadata() {
		return metadata;
	}
}
