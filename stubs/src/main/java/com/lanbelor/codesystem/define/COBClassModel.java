// Stand-in for the maker's code-system library: maps element names to the classes they become.
package com.lanbelor.codesystem.define;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.concurrent.ConcurrentHashMap;

public class COBClassModel {

	private static final COBClassModel INSTANCE = new COBClassModel();

	private final ConcurrentHashMap<String, Class<? extends CodeObject>> classDefs = new ConcurrentHashMap<>();

	public static COBClassModel instance() {
		return INSTANCE;
	}

	public void addClassDef(String elementName, Class<? extends CodeObject> c, String description) {
		classDefs.put(elementName, c);
	}

	public Class<? extends CodeObject> classDef(String elementName) {
		return classDefs.get(elementName);
	}
}
