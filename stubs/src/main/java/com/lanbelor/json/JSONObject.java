// Stand-in for the maker's JSON library, over org.json: get(key, false) gives null for a missing
// key; nested objects and arrays come back as this library's types.
package com.lanbelor.json;

public class JSONObject {

	private final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String source) {
		this(new org.json.JSONObject(source));
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject)
			return new JSONObject((org.json.JSONObject) value);
		if (value instanceof org.json.JSONArray)
			return new JSONArray((org.json.JSONArray) value);
		return value;
	}

	/**
	 * @throws org.json.JSONException when the key is missing
	 */
	public Object get(String key) {
		return wrap(json.get(key));
	}

	public Object get(String key, boolean mustExist) {
		return mustExist || json.has(key) ? get(key) : null;
	}

	public JSONObject put(String key, String value) {
		json.put(key, value);
		return this;
	}

	public JSONObject put(String key, String[] values) {
		json.put(key, new org.json.JSONArray(values));
		return this;
	}

	public JSONObject put(String key, JSONObject value) {
		json.put(key, value.json);
		return this;
	}

	public String toString(int indentFactor) {
		return json.toString(indentFactor);
	}

	public String toString() {
		return json.toString();
	}
}
