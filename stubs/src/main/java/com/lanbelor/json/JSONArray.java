// Stand-in for the maker's JSON library, over org.json.
package com.lanbelor.json;

public class JSONArray {

	private final org.json.JSONArray array;

	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public Object get(int index) {
		return JSONObject.wrap(array.get(index));
	}
}
