// Stand-in for the maker's buffer-store utilities.
package com.lanbelor.sfsbuffer;

public class SBaseUtil {

	/**
	 * the path with each ${name} replaced by the system property or environment variable
	 */
	public static String parsePath(String path) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([^}]+)\\}").matcher(path);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String val = System.getProperty(m.group(1), System.getenv(m.group(1)));
			if (val == null)
				throw new IllegalArgumentException("no value for ${" + m.group(1) + "} in " + path);
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(val));
		}
		return m.appendTail(sb).toString();
	}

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
