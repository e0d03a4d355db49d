// Stand-in for the SUSI service framework: a web service endpoint, configured by its url
// attribute or made from a url.
package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.config.interfaces.WSE;

public class WSEImpl extends CodeItem implements WSE {

	private static final long serialVersionUID = 1L;

	public WSEImpl() {
	}

	public WSEImpl(String url) {
		setAttribute("url", url);
	}

	public String url() {
		return getAttrVal("url");
	}

	public String cfgKey() {
		return getKey();
	}

	public String toString() {
		return url();
	}
}
