// Stand-in for the maker's STL logging core.
package com.lanbelor.translog.log.obj;

public enum STLContentDescriptions {
	Multipart
}
