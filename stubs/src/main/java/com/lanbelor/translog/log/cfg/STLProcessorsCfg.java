// Stand-in for the maker's STL logging core: the Processors element of the STL config.
package com.lanbelor.translog.log.cfg;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.ArrayList;
import java.util.List;

public class STLProcessorsCfg extends CodeItem {

	private static final long serialVersionUID = 1L;

	private final List<STLProcessorCfg> processors = new ArrayList<>();

	/**
	 * Starts the processor of each processor cfg, numbered in document order.
	 */
	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		for (CodeObject co : getChilds()) {
			if (co instanceof STLProcessorCfg) {
				((STLProcessorCfg) co).initProcessor(processors.size());
				processors.add((STLProcessorCfg) co);
			}
		}
	}

	public STLProcessorCfg getProcessor(String name) throws CodeSystemException {
		return (STLProcessorCfg) getCI(name);
	}

	public List<STLProcessorCfg> processors() {
		return processors;
	}
}
