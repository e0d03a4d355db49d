/*
 * Forwards log messages to a syslog server. initProcessor takes a syslog4j instance for the
 * configured protocol and sets its host and port. Each level method, timeLog and addException then
 * pass one text line to sndMsg, which adds the configured prefixes and sends it at that level's
 * numeric value, using the path built by action as the ident. Content, child messages, write and
 * the commit hooks are accepted but do nothing. initProcessor must run before any send, since
 * syslog is null until then.
 */
package com.lanbelor.translog.syslog;

import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.cfg.SysLogProcessorCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.processor.STLMsgProc;
import com.lanbelor.translog.log.processor.STLMsgProcBase;
import com.lanbelor.translog.log.processor.STLProcObjBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogConstants;
import org.productivity.java.syslog4j.SyslogIF;

public class STLMsgProcSysLog extends STLMsgProcBase<STLProcObjBase, SysLogProcessorCfg> implements STLMsgProc<STLProcObjBase, SysLogProcessorCfg> {

	private static final Logger l = LogManager.getLogger(STLMsgProcSysLog.class);

	private SyslogIF syslog = null;

	@Override
	public void initProcessor(STLLevel level, STLLevel levelContent, SysLogProcessorCfg cfg, FilterCfg filter, int processorIndex) throws Exception {
		super.initProcessor(level, levelContent, cfg, filter, processorIndex);
		// Syslog.getInstance returns the instance syslog4j has registered under this protocol
		// name, so the host and port set below go into that instance's config.
		syslog = Syslog.getInstance(cfg.getUsedProt());
		// With no "host" or "port" attribute, messages go to localhost on syslog4j's default
		// syslog port.
		syslog.getConfig().setHost(cfg.getAttrVal("host", "localhost"));
		syslog.getConfig().setPort(cfg.getAttrValInt("port", SyslogConstants.SYSLOG_PORT_DEFAULT));
	}

	@Override
	public STLProcObjBase initLog(STL stl) {
		return new STLProcObjBase(stl, this);
	}

	@Override
	public STLProcObjBase reInitLog(STLProcObjBase po, STL l) throws Exception {
		// No per-message state is held by this processor, so the existing object is reused
		// unchanged.
		return po;
	}

	@Override
	public void write(STLProcObjBase po, Object obj) {
	}

	@Override
	public void trace(STLProcObjBase po, Object obj) {
		// Concatenating with "" turns a null obj into the text "null" instead of throwing.
		sndMsg(action(po.getStl()), "" + obj, STLLevel.TRACE);
	}

	@Override
	public void debug(STLProcObjBase po, Object obj) {
		sndMsg(action(po.getStl()), "" + obj, STLLevel.DEBUG);
	}

	@Override
	public void info(STLProcObjBase po, Object obj) {
		sndMsg(action(po.getStl()), "" + obj, STLLevel.INFO);
	}

	@Override
	public void notice(STLProcObjBase po, Object obj) {
		sndMsg(action(po.getStl()), "" + obj, STLLevel.NOTICE);
	}

	@Override
	public void warn(STLProcObjBase po, Object obj) {
		sndMsg(action(po.getStl()), "" + obj, STLLevel.WARN);
	}

	@Override
	public void error(STLProcObjBase po, Object obj) {
		sndMsg(action(po.getStl()), "" + obj, STLLevel.ERROR);
	}

	@Override
	public void critical(STLProcObjBase po, Object obj) {
		sndMsg(action(po.getStl()), "" + obj, STLLevel.CRITICAL);
	}

	@Override
	public void alert(STLProcObjBase po, Object obj) {
		sndMsg(action(po.getStl()), "" + obj, STLLevel.ALERT);
	}

	@Override
	public void emergency(STLProcObjBase po, Object obj) {
		sndMsg(action(po.getStl()), "" + obj, STLLevel.EMERGENCY);
	}

	@Override
	public void addContent(STLProcObjBase po, STLLevel level, STLContent<?> content) {
	}

	@Override
	public void addMultiPartContent(STLProcObjBase po, STLLevel level, STLContent<?> content) {
	}

	@Override
	public void addChildMessage(STLProcObjBase po, STLLevel level, STL msg) {
	}

	@Override
	public void commit(STLProcObjBase po) throws Exception {

	}

	@Override
	public void timeLog(STLLevel level, STLProcObjBase po, Object obj) {
		// With ID "42" and obj "12ms" the text is "TIME-LOG 42' 12ms"; the level comes from the
		// caller rather than being fixed.
		sndMsg(action(po.getStl()), "TIME-LOG " + po.getStl().getID().toString() + "' " + obj, level);
	}

	@Override
	public void commitThreadLog(STLProcObjBase mainPo, STLProcObjBase threadPo) throws Exception {
	}

	@Override
	public void addException(STLProcObjBase po, STLLevel level, STLException<?> exception) {
		// The exception's cached bytes are turned into text with the platform default charset.
		sndMsg(action(po.getStl()), new String(exception.cachedData(po.getStl())), level);
	}

	@Override
	public Throwable hassError(STLProcObjBase po) {
		return null;
	}

	/**
	 * The level prefix is added after the ident prefix, so it ends up first: with both flags on,
	 * "hello" at INFO becomes "INFO <dev/act/inst/action> hello". Any failure is rethrown as an
	 * unchecked IllegalArgumentException.
	 */
	public void sndMsg(String ident, String message, STLLevel level) {
		try {
			if (l.isTraceEnabled()) {
				l.trace("sndMsg to :" + cfg().getUsedProt() + "/" + syslog.getConfig().getHost() + ":" + syslog.getConfig().getPort() + "/" + level + ", msg :" + message);
			}
			if (cfg().isAddMethodToMsg()) {
				message = "<" + ident + "> " + message;
			}
			if (cfg().isAddLevelToMsg()) {
				message = level + " " + message;
			}
			syslog.log(level.value(), message);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/*
	 * Builds the message ident from device, actor, actor instance and action.
	 */
	public String action(STL l) {
		// Device "D", actor "A", instance "I" and action "test" give "D/A/I/test"; a null part
		// shows as "null".
		return l.getDevice() + "/" + l.getActor() + "/" + l.getActorInstance() + "/" + l.getAction();
	}

}
