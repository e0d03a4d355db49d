// Stand-in for the SUSI service framework: the root of a server configuration.
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.CodeItem;

public class SusiCfg extends CodeItem {

	private static final long serialVersionUID = 1L;

	public SusiFilter filter() {
		return new SusiFilter(this);
	}
}
