// Stand-in for the maker's code-system library: the objects read from the XML files of a folder.
package com.lanbelor.codesystem.access;

public class SpiritCodeSystem extends CodeItem {

	private static final long serialVersionUID = 1L;
}
