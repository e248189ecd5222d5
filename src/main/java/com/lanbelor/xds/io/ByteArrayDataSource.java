/*
 * Wraps a byte array as a read-only javax.activation DataSource. Each getInputStream starts a new
 * stream at the first byte, so the content can be read more than once, while getOutputStream
 * always throws. The array is kept, not copied.
 */
package com.lanbelor.xds.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Document bytes with their content type, as attachment content.
 */
public class ByteArrayDataSource implements DataSource {

	private final byte[] data;
	private final String contentType;

	public ByteArrayDataSource(byte[] data, String contentType) {
		this.data = data;
		// A null type becomes application/octet-stream.
		this.contentType = contentType != null ? contentType : "application/octet-stream";
	}

	public ByteArrayDataSource(byte[] data) {
		this(data, null);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(data);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("read only");
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return "ByteArrayDataSource";
	}
}
