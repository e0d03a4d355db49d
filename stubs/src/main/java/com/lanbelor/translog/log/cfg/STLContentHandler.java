// Stand-in for the maker's STL logging core: a configured handler of a log's content, e.g. one
// of the SoapContentProcessors.
package com.lanbelor.translog.log.cfg;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.translog.log.msg.STL;

public abstract class STLContentHandler<T> extends CodeItem {

	private static final long serialVersionUID = 1L;

	public abstract void handleContent(T content, STL stl, boolean add) throws Exception;
}
