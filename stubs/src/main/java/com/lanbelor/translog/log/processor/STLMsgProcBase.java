// Stand-in for the maker's STL logging core: keeps what a processor was initialized with.
package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.cfg.STLProcessorCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

public abstract class STLMsgProcBase<P extends STLProcObjBase, C extends STLProcessorCfg> {

	private STLLevel level;
	private STLLevel levelContent;
	private C cfg;
	private FilterCfg filter;
	private int processorIndex;
	private Boolean discardMetadataIfNothingLogged = null;

	public void initProcessor(STLLevel level, STLLevel levelContent, C cfg, FilterCfg filter, int processorIndex) throws Exception {
		this.level = level;
		this.levelContent = levelContent;
		this.cfg = cfg;
		this.filter = filter;
		this.processorIndex = processorIndex;
	}

	public C cfg() {
		return cfg;
	}

	public STLLevel level() {
		return level;
	}

	public STLLevel levelContent() {
		return levelContent;
	}

	public FilterCfg filter() {
		return filter;
	}

	public int processorIndex() {
		return processorIndex;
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
