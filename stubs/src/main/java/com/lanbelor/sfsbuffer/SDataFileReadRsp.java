// Stand-in for the maker's buffer store: a buffer read back.
package com.lanbelor.sfsbuffer;

public class SDataFileReadRsp {

	private final byte[] data;
	private final String[] metadata;

	public SDataFileReadRsp(byte[] data, String[] metadata) {
		this.data = data;
		this.metadata = metadata;
	}

	public byte[] data() {
		return data;
	}

	public String[] metadata() {
		return metadata;
	}
}
