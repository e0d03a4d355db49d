// Stand-in for the maker's STL logging core: the cfg of one processor. Its attributes
// processorClass (the STLMsgProc to run), level and levelContent (default INFO and level); an
// optional Filter child is handed to the processor.
package com.lanbelor.translog.log.cfg;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.processor.STLMsgProc;

public class STLProcessorCfg extends CodeItem {

	private static final long serialVersionUID = 1L;

	private transient STLMsgProc<?, ?> processor;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void initProcessor(int processorIndex) throws CodeSystemException {
		FilterCfg filter = null;
		for (CodeObject co : getChilds()) {
			if (co instanceof FilterCfg)
				filter = (FilterCfg) co;
		}
		try {
			STLMsgProc p = (STLMsgProc) Class.forName(getAttrVal("processorClass")).getDeclaredConstructor().newInstance();
			p.initProcessor(level(), levelContent(), this, filter, processorIndex);
			processor = p;
		} catch (Exception e) {
			throw new CodeSystemException("unable to start processor " + buildCfgHierarchyInfo(), e);
		}
	}

	public STLMsgProc<?, ?> processor() {
		return processor;
	}

	public STLLevel level() {
		return STLLevel.valueOf(getAttrVal("level", "INFO"));
	}

	public STLLevel levelContent() {
		return STLLevel.valueOf(getAttrVal("levelContent", level().name()));
	}
}
