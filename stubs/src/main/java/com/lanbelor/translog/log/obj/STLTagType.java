// Stand-in for the maker's STL logging core: METADATA and ALL tags are stored and read back,
// INDEX tags are only searched or are derived.
package com.lanbelor.translog.log.obj;

public enum STLTagType {
	METADATA, INDEX, ALL
}
