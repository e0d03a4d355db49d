// Stand-in for the maker's STL logging core: points a log to one of its stored buffers, as
// "id|*|level|*|mainType|*|type|*|description".
package com.lanbelor.translog.log.obj;

public class STLBufferReferences {

	private final String value;

	public STLBufferReferences(String id, STLLevel level, STLBufferMainTypes mainType, String type, String description) {
		this.value = id + "|*|" + level.value() + "|*|" + mainType + "|*|" + type + "|*|" + description;
	}

	public String value() {
		return value;
	}

	public String toString() {
		return value;
	}
}
