// Stand-in for the maker's STL logging core: gives the STL config, read once from the file named
// by the system property "stl.config" (default STLConfig.xml in the working directory).
package com.lanbelor.translog.log.cfg;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.cs.store.CSStoreImpl;

public class STLConfigAccess {

	static {
		STLConfig.init();
	}

	public CodeObject cs() throws CodeSystemException {
		return CSStoreImpl.instance().cs(System.getProperty("stl.config", "STLConfig.xml"));
	}

	public STLConfig getCfg() throws CodeSystemException {
		return (STLConfig) cs();
	}
}
