// Stand-in for the SUSI service framework: reads the server configuration of the given name
// (the file name.xml, see CSStoreImpl.cs).
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.cs.store.CSStoreImpl;

public class SUSICfgAccess {

	private final String name;

	public SUSICfgAccess(String name) {
		COBClassModelSusi.init();
		this.name = name;
	}

	public CodeObject cs() throws CodeSystemException {
		return CSStoreImpl.instance().cs(name);
	}
}
