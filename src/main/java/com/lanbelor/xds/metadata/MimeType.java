package com.lanbelor.xds.metadata;

/**
 * The MIME type of a document: key (e.g. "text/xml", the value of ExtrinsicObject/@mimeType) and a
 * display name.
 */
public class MimeType {

	private final String key;
	private final String display;

	public MimeType(String key, String display) {
		this.key = key;
		this.display = display;
	}

	public String getKey() {
		return key;
	}

	public String getDisplay() {
		return display;
	}

	@Override
	public String toString() {
		return key;
	}
}
