/*
 * Wraps an already open stream and a content type as a read-only DataSource. getInputStream
 * returns the same stream on every call, so it can be read through only once, and getOutputStream
 * returns null.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class InputDataSource implements DataSource {

	private String ContentType=null;
	private InputStream sourceIn=null;

	public InputDataSource(InputStream in, String ContentType)
			throws Exception {
		this.ContentType=ContentType;
		this.sourceIn =in;
	}

	/**
	 * Returns the content type given in the constructor.
	 */
	@Override
	public String getContentType() {
		return ContentType;
	}

	/**
	 * Returns the input stream given in the constructor.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		return sourceIn;
	}

	@Override
	public String getName() {
		// The name is derived from the identity hash, so it differs per instance.
		return "InputDataSource"+hashCode();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return null;
	}

}
