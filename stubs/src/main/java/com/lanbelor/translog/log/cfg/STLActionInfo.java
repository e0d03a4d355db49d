// Stand-in for the maker's STL logging core: an Action entry of the STLActionDef list.
package com.lanbelor.translog.log.cfg;

import com.lanbelor.codesystem.access.CodeItem;

public class STLActionInfo extends CodeItem {

	private static final long serialVersionUID = 1L;

	public String getDisplay() {
		return getAttrVal("display", getKey());
	}

	/**
	 * Where a SimpleXMLReader finds the specific action in the message, or null.
	 */
	public String getSpecActionPath() {
		return getAttrVal("specActionPath");
	}
}
