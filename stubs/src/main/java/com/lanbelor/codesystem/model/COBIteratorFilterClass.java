// Stand-in for the maker's code-system library: accepts the objects of a class.
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterClass {

	private final Class<?> c;

	public COBIteratorFilterClass(Class<?> c) {
		this.c = c;
	}

	public boolean accept(CodeObject co) {
		return c.isInstance(co);
	}
}
