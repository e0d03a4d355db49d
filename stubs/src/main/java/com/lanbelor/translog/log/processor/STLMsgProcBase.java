// Stand-in for the maker's STL logging core: keeps the cfg a processor was initialized with.
package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.cfg.STLProcessorCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

public abstract class STLMsgProcBase<P extends STLProcObjBase, C extends STLProcessorCfg> {

	private C cfg;
	private Boolean discardMetadataIfNothingLogged = null;

	public void initProcessor(STLLevel level, STLLevel levelContent, C cfg, FilterCfg filter, int processorIndex) throws Exception {
		this.cfg = cfg;
	}

	public C cfg() {
		return cfg;
	}

	/**
	 * A child message is not kept unless the processor says otherwise.
	 */
	public void addChildMessage(P po, STLLevel level, STL msg) {
	}

	/**
	 * Null unless this processor overrides the configured setting.
	 */
	public Boolean isDiscardMetadataIfNothingLogged() {
		return discardMetadataIfNothingLogged;
	}
}
