// Stand-in for the maker's buffer-store utilities.
package com.lanbelor.sfsbuffer;

public class SBaseUtil {

	public static String stacktraceToString(Throwable t) {
		return com.lanbelor.generalpurpose.utils.java.JavaTool.stacktraceToString(t);
	}

	private static final String[] UNITS = { "b", "kb", "mb", "gb", "tb" };

	/**
	 * A size as whole units, e.g. 1536 gives "1.kb".
	 */
	public static String toSizeUnitString(long bytes) {
		int unit = 0;
		while (bytes >= 1024 && unit < UNITS.length - 1) {
			bytes /= 1024;
			unit++;
		}
		return bytes + "." + UNITS[unit];
	}
}
