// Stand-in for the maker's STL logging core: a host a transaction came from.
package com.lanbelor.translog.log.obj;

public class STLInitHost {

	private final String hostName;

	public STLInitHost(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public String toString() {
		return hostName;
	}
}
