// Stand-in for the maker's general-purpose library.
package com.lanbelor.generalpurpose.utils;

public class SUtil {

	/**
	 * joined by ","; null gives ""
	 */
	public static String array2Str(String[] values) {
		return array2Str(values, ",");
	}

	public static String array2Str(String[] values, String separator) {
		return values == null ? "" : String.join(separator, values);
	}

	/**
	 * split at ","
	 */
	public static String[] str2Array(String s) {
		return s == null ? null : s.split(",");
	}
}
