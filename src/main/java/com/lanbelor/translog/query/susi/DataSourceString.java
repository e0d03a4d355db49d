/*
 * Wraps bytes as a DataSource that can only be read. Each getInputStream call opens a new stream
 * at the first byte, so the data can be read more than once.
 */
package com.lanbelor.translog.query.susi;

import jakarta.activation.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * read only data source over bytes, e.g. a buffer sent as attachment
 */
public class DataSourceString implements DataSource {

	private byte[] data;

	public DataSourceString(byte[] data) {
		this.data = data;
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Writing is refused, so the bytes cannot be changed through this source.
		throw new IOException("DataSourceString is read only");
	}

	@Override
	public String getContentType() {
		// The type is the same for every content, since the bytes carry no type of their own.
		return "application/octet-stream";
	}

	@Override
	public String getName() {
		return "DataSourceString";
	}
}
