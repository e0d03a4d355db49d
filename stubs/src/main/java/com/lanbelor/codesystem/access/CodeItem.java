// Stand-in for the maker's code-system library: a plain configuration node.
package com.lanbelor.codesystem.access;

public class CodeItem extends CodeObject {

	private static final long serialVersionUID = 1L;
}
