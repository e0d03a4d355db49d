// Stand-in for the maker's general-purpose library: system settings.
package com.lanbelor.generalpurpose.utils.cfg;

import java.nio.charset.Charset;

public class SSysCfgImpl {

	private static final SSysCfgImpl INSTANCE = new SSysCfgImpl();

	public static SSysCfgImpl instance() {
		return INSTANCE;
	}

	/**
	 * the encoding of this JVM
	 */
	public String getEncoding() {
		return Charset.defaultCharset().name();
	}
}
