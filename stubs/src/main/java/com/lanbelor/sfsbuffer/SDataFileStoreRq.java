// Stand-in for the maker's buffer store: one buffer to store, with its metadata.
package com.lanbelor.sfsbuffer;

public class SDataFileStoreRq {

	private final byte[] data;
	private final int deflaterLevel;
	private final boolean sync;
	private final String[] metadata;

	/**
	 * A deflaterLevel above 0 stores the data compressed; sync forces it to disk at once.
	 */
	public SDataFileStoreRq(byte[] data, int deflaterLevel, boolean sync, String[] metadata) {
		this.data = data;
		this.deflaterLevel = deflaterLevel;
		this.sync = sync;
		this.metadata = metadata;
	}

	public byte[] data() {
		return data;
	}

	public int deflaterLevel() {
		return deflaterLevel;
	}

	public boolean sync() {
		return sync;
	}

	public String[] metadata() {
		return metadata;
	}

	public static String metadataToString(String[] metadata) {
		return String.join("|*|", metadata);
	}
}
