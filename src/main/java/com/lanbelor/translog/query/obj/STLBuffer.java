package com.lanbelor.translog.query.obj;

import java.io.Serializable;

/**
 * One stored buffer of a log: its text, the metadata it was stored with and its id.
 */
public class STLBuffer implements Serializable {
	private static final long serialVersionUID = 1L;

	private String buffer;
	private String[] metadata;
	private String id;

	public STLBuffer(String buffer, String[] metadata, String id) {
		this.buffer = buffer;
		this.metadata = metadata;
		this.id = id;
	}

	public String getBuffer() {
		return buffer;
	}

	public String[] getMetadata() {
		return metadata;
	}
}
