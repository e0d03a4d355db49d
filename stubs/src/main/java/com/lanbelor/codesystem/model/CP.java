// Stand-in for the maker's code-system library: a configuration node with its own properties.
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeItem;

public class CP extends CodeItem {

	private static final long serialVersionUID = 1L;
}
