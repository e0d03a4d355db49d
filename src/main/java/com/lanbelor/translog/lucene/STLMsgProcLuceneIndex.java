/*
 * Routes STL logging calls into an STLProcObjLuceneIndex that buffers and indexes them. Each level
 * method first marks the level on the processor object with setLevelLogged and then buffers the
 * text with a matching prefix. Content, multipart content and exceptions go to the processor
 * object, the latter two together with the current ident from its STL. commit, commitThreadLog and
 * forceWrite hand off to the processor object; this class declares no fields, so all state lives
 * in the processor objects and the base class.
 */
package com.lanbelor.translog.lucene;

import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.cfg.LuceneIndexProcessorCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.processor.STLMsgProc;
import com.lanbelor.translog.log.processor.STLMsgProcBase;
import com.lanbelor.translog.log.processor.STLProcObjBase;

/**
 * generate an index for the STL messages (using Apache Lucene)
 *
 */
public class STLMsgProcLuceneIndex extends STLMsgProcBase<STLProcObjLuceneIndex, LuceneIndexProcessorCfg> implements
		STLMsgProc<STLProcObjLuceneIndex, LuceneIndexProcessorCfg> {

	/**
	 * init the processor
	 */
	@Override
	public void initProcessor(STLLevel alwaysLevel, STLLevel alwaysLevelContent, LuceneIndexProcessorCfg cfg,
			FilterCfg filter, int processorIndex) throws Exception {
		// Only the base initialization runs; no Lucene-specific setup happens here.
		super.initProcessor(alwaysLevel, alwaysLevelContent, cfg, filter, processorIndex);
	}

	@Override
	public STLProcObjLuceneIndex reInitLog(STLProcObjLuceneIndex po, STL log) throws Exception {
		log.trace("reinit the STL log - old index processor is :" + po);
		// With an old processor object the new one is built from it; otherwise it is built fresh
		// from the log, as initLog does.
		if (po != null)
			return new STLProcObjLuceneIndex(po, this);
		return new STLProcObjLuceneIndex(log, this);
	}

	/**
	 * initialize a new STL logger
	 * 
	 * @param log
	 *            the log to use
	 * @return the processor object
	 * @throws Exception
	 *             was not able to create a logger
	 */
	@Override
	public STLProcObjLuceneIndex initLog(STL log) throws Exception {
		return new STLProcObjLuceneIndex(log, this);
	}

	@Override
	public void trace(STLProcObjLuceneIndex po, Object value) {
		// The level is marked before the text is buffered, and the buffered prefix names the same
		// level.
		po.setLevelLogged(STLLevel.TRACE);
		po.bufferWrite("TRACE: " + value);
	}

	@Override
	public void debug(STLProcObjLuceneIndex po, Object value) {
		po.setLevelLogged(STLLevel.DEBUG);
		po.bufferWrite("DEBUG: " + value);
	}

	@Override
	public void info(STLProcObjLuceneIndex po, Object value) {
		po.setLevelLogged(STLLevel.INFO);
		po.bufferWrite("INFO: " + value);
	}

	@Override
	public void notice(STLProcObjLuceneIndex po, Object value) {
		po.setLevelLogged(STLLevel.NOTICE);
		po.bufferWrite("NOTICE: " + value);
	}

	@Override
	public void warn(STLProcObjLuceneIndex po, Object value) {
		po.setLevelLogged(STLLevel.WARN);
		po.bufferWrite("WARN: " + value);
	}

	@Override
	public void error(STLProcObjLuceneIndex po, Object value) {
		po.setLevelLogged(STLLevel.ERROR);
		po.bufferWrite("ERROR: " + value);
	}

	@Override
	public void critical(STLProcObjLuceneIndex po, Object value) {
		po.setLevelLogged(STLLevel.CRITICAL);
		po.bufferWrite("CRITICAL: " + value);
	}

	@Override
	public void alert(STLProcObjLuceneIndex po, Object value) {
		po.setLevelLogged(STLLevel.ALERT);
		po.bufferWrite("ALERT: " + value);
	}

	@Override
	public void emergency(STLProcObjLuceneIndex po, Object value) {
		po.setLevelLogged(STLLevel.EMERGENCY);
		po.bufferWrite("EMERGENCY: " + value);
	}

	@Override
	public void write(STLProcObjLuceneIndex po, Object value) {
		// write marks no level and only adds the WRITE prefix.
		po.bufferWrite("WRITE: " + value);
	}

	@Override
	public void addContent(STLProcObjLuceneIndex po, STLLevel contentType, STLContent<?> content) {
		po.setLevelLogged(contentType);
		try {
			po.addContent(content, contentType);
		} catch (Exception e) {
			e.printStackTrace();
			po.getStl().warn("error while logging content '" + content.getType() + "/" + content.getDescription() + "'",
					e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void addMultiPartContent(STLProcObjLuceneIndex po, STLLevel contentType, STLContent<?> content) {
		po.setLevelLogged(contentType);
		// The STL's current ident is passed along with the part, and no exception handling wraps
		// this call.
		po.addMultiPartContent(content, po.getStl().getActIdent(), contentType);
	}

	@Override
	public void addException(STLProcObjLuceneIndex po, STLLevel contentType, STLException<?> exception) {
		po.setLevelLogged(contentType);
		try {
			po.addException(exception, po.getStl().getActIdent(), contentType);
		} catch (Exception e) {
			e.printStackTrace();
			po.getStl().warn(
					"error while logging content '" + exception.getType() + "/" + exception.getDescription() + "'", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void timeLog(STLLevel timeLogLevel, STLProcObjLuceneIndex po, Object value) {
		po.setLevelLogged(timeLogLevel);
		// Example: level INFO, ident 7 and value x buffer the line "INFO: TIME-LOG [7] ' x".
		po.bufferWrite(timeLogLevel.name() + ": TIME-LOG [" + po.getStl().getActIdent() + "] ' " + value);
	}

	@Override
	public void commit(STLProcObjLuceneIndex po) throws Exception {
		po.commit();
	}

	@Override
	public void commitThreadLog(STLProcObjLuceneIndex mainPo, STLProcObjLuceneIndex threadPo) throws Exception {
		// The thread's processor object is the receiver and the main object the argument.
		threadPo.mergeThreadLog(mainPo);
	}

	@Override
	public Throwable hassError(STLProcObjLuceneIndex po) {
		return po.hassError();
	}

	/**
	 * forced writing of the possible buffered logging
	 * 
	 * @param po
	 *            the processor object
	 * @throws Exception
	 *             error while writing
	 */
	public void forceWrite(STLProcObjBase po) throws Exception {
		((STLProcObjLuceneIndex) po).forceWrite();
	}

}
