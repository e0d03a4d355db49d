// Stand-in for the maker's general-purpose library.
package com.lanbelor.generalpurpose.utils.java;

import java.io.PrintWriter;
import java.io.StringWriter;

public class JavaTool {

	public static String stacktraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
