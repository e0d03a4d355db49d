// Stand-in for the SUSI service framework: a local STL index, its folder in the dir attribute.
package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.config.interfaces.EndpointCfg;

import java.util.Map;

public class STLEndpoint extends CodeItem implements EndpointCfg {

	private static final long serialVersionUID = 1L;

	/**
	 * the index folder by index name
	 */
	public Map<String, String> indexPaths() {
		return Map.of(getKey(), getAttrVal("dir"));
	}

	/**
	 * one endpoint for each index folder, named by its path
	 */
	public static STLEndpoint[] toEndpoints(String[] indexDirs) {
		STLEndpoint[] endpoints = new STLEndpoint[indexDirs.length];
		for (int i = 0; i < indexDirs.length; i++) {
			endpoints[i] = new STLEndpoint();
			endpoints[i].setKey(indexDirs[i]);
			endpoints[i].setAttribute("dir", indexDirs[i]);
		}
		return endpoints;
	}

	public String cfgKey() {
		return getKey();
	}
}
