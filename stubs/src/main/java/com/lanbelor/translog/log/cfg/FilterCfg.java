// Stand-in for the maker's STL logging core: the Filter element of a processor cfg.
package com.lanbelor.translog.log.cfg;

import com.lanbelor.codesystem.access.CodeItem;

public class FilterCfg extends CodeItem {

	private static final long serialVersionUID = 1L;
}
