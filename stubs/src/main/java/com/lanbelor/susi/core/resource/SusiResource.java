// Stand-in for the SUSI service framework: a named resource of a service, e.g. its Indexes.
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.access.CodeItem;

public class SusiResource extends CodeItem {

	private static final long serialVersionUID = 1L;
}
