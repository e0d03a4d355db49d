// Stand-in for the SUSI service framework: a handler element of a service.
package com.lanbelor.susi.core.service.handler;

import com.lanbelor.codesystem.access.CodeItem;

public class SusiHandler extends CodeItem {

	private static final long serialVersionUID = 1L;
}
