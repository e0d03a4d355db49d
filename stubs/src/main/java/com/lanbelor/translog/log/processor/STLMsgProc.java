// Stand-in for the maker's STL logging core: a processor gets every log call, content and
// exception of a log that its levels take, on the processor object it made for that log.
package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.cfg.STLProcessorCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;

public interface STLMsgProc<P extends STLProcObjBase, C extends STLProcessorCfg> {

	public void initProcessor(STLLevel level, STLLevel levelContent, C cfg, FilterCfg filter, int processorIndex) throws Exception;

	public P initLog(STL stl) throws Exception;

	public P reInitLog(P po, STL stl) throws Exception;

	public void write(P po, Object obj);

	public void trace(P po, Object obj);

	public void debug(P po, Object obj);

	public void info(P po, Object obj);

	public void notice(P po, Object obj);

	public void warn(P po, Object obj);

	public void error(P po, Object obj);

	public void critical(P po, Object obj);

	public void alert(P po, Object obj);

	public void emergency(P po, Object obj);

	public void addContent(P po, STLLevel level, STLContent<?> content);

	public void addMultiPartContent(P po, STLLevel level, STLContent<?> content);

	public void addChildMessage(P po, STLLevel level, STL msg);

	public void addException(P po, STLLevel level, STLException<?> exception);

	public void timeLog(STLLevel level, P po, Object obj);

	public void commit(P po) throws Exception;

	public void commitThreadLog(P mainPo, P threadPo) throws Exception;

	public Throwable hassError(P po);
}
