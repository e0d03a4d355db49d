// Stand-in for the maker's general-purpose library.
package com.lanbelor.generalpurpose.utils;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.EndpointCfg;

import java.util.List;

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

	/**
	 * copies the objects into the array, which is as long as the list
	 */
	public static void copy(List<CodeObject> from, EndpointCfg[] to) {
		for (int i = 0; i < to.length; i++)
			to[i] = (EndpointCfg) from.get(i);
	}

	/**
	 * a size such as "1.mb" (units b, kb, mb, gb) in bytes
	 */
	public static long fromSizeUnit2Bytes(String size) {
		int dot = size.indexOf('.');
		long n = Long.parseLong(size.substring(0, dot).trim());
		switch (size.substring(dot + 1).trim().toLowerCase()) {
		case "gb": n *= 1024;
		case "mb": n *= 1024;
		case "kb": n *= 1024;
		case "b": return n;
		default: throw new IllegalArgumentException("unknown size unit in " + size);
		}
	}
}
