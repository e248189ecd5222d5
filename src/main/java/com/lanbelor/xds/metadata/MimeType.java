/*
 * Wraps a MIME type key, which getKey and toString both return exactly as it was passed in.
 */
package com.lanbelor.xds.metadata;

/**
 * The MIME type of a document: key (e.g. "text/xml", the value of ExtrinsicObject/@mimeType); the
 * display name its callers give is not kept.
 */
public class MimeType {

	private final String key;

	public MimeType(String key, String display) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}
}
