// Stand-in for the maker's buffer store: where a buffer lies, as data file name and offset. Its
// id names the file, not its folder.
package com.lanbelor.sfsbuffer;

public class SDataFilePointer {

	private final String fileName;
	private final long offset;

	public SDataFilePointer(String fileName, long offset) {
		this.fileName = fileName;
		this.offset = offset;
	}

	public String fileName() {
		return fileName;
	}

	public long offset() {
		return offset;
	}

	public String toID() {
		return fileName + "_" + offset;
	}

	public static SDataFilePointer toDataFilePointer(String id) {
		int i = id.lastIndexOf('_');
		return new SDataFilePointer(id.substring(0, i), Long.parseLong(id.substring(i + 1)));
	}
}
