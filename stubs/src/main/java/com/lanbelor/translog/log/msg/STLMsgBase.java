// Stand-in for the maker's STL logging core: a log that hands what it gets to the processors of
// the STL config. A log made by stlForThread keeps its own processor objects; its commit merges
// them into its main log through the processors' commitThreadLog.
package com.lanbelor.translog.log.msg;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.translog.log.cfg.STLConfig;
import com.lanbelor.translog.log.cfg.STLConfigAccess;
import com.lanbelor.translog.log.cfg.STLProcessorCfg;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLIdent;
import com.lanbelor.translog.log.obj.STLInitHost;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLMainType;
import com.lanbelor.translog.log.obj.STLMultiPartWrapper;
import com.lanbelor.translog.log.obj.STLNamedID;
import com.lanbelor.translog.log.obj.STLPatID;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.log.obj.STLValue;
import com.lanbelor.translog.log.processor.STLMsgProc;
import com.lanbelor.translog.log.processor.STLProcObjBase;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class STLMsgBase implements STL {

	private static final Logger l = LogManager.getLogger(STLMsgBase.class);

	private STLMainType mainType;
	private STLType type;
	private STLDevice device;
	private STLActor actor;
	private STLActorInstance actorInstance;
	private STLAction action;
	private STLCurrentThreadPolicy policy;
	private STLValue<String> id;
	private STLValue<String> threadID;
	private STLValue<Long> creaDate;
	private STLValue<Long> duration;
	private String contextID;
	private String contextRefID;
	private final List<STLInitHost> initHosts = new ArrayList<>();
	private STLInitHost rspHost;
	private STLValue<Long> rqSize;
	private STLValue<Long> rspSize;
	private STLNamedID organization;
	private STLNamedID user;
	private ArrayList<STLPatID> patIDs;
	private final Set<String> indexIDs = new LinkedHashSet<>();
	private ArrayList<String> indexTxt;
	private ArrayList<STLValue<?>> values;
	private final Map<String, Object> props = new HashMap<>();
	private final List<String> subReferences = new ArrayList<>();
	private long communicationPartTime = 0;
	private STLPart firstPart;
	private STLPart actPart;
	private STLConfig cfg;
	private List<STLProcessorCfg> processors = new ArrayList<>();
	private STLProcObjBase[] pos = new STLProcObjBase[0];
	private STLMsgBase mainLog = null;
	private boolean committed = false;
	protected STLShouldLog shouldLog = new STLShouldLog(STLLevel.OFF);

	/**
	 * Empty instance: createLogForThread or a subclass fills its state.
	 */
	protected STLMsgBase() {
	}

	public STLMsgBase(STLMainType mainType, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action, STLType type,
			STLCurrentThreadPolicy policy) {
		initIdentity(mainType, device, actor, actorInstance, action, type, policy);
		try {
			cfg = new STLConfigAccess().getCfg();
		} catch (CodeSystemException e) {
			l.debug("no STL config, the log has no processors: " + e.getMessage());
		}
		if (cfg != null && cfg.getProcessorsCfg() != null)
			processors = cfg.getProcessorsCfg().processors();
		pos = new STLProcObjBase[processors.size()];
		STLLevel most = STLLevel.OFF;
		for (int i = 0; i < pos.length; i++) {
			STLProcessorCfg p = processors.get(i);
			try {
				pos[i] = ((STLMsgProc) p.processor()).initLog(this);
			} catch (Exception e) {
				l.error("processor " + p.getKey() + " is unable to init the log " + id, e);
			}
			most = p.level().value() > most.value() ? p.level() : most;
			most = p.levelContent().value() > most.value() ? p.levelContent() : most;
		}
		shouldLog = new STLShouldLog(most);
	}

	protected void initIdentity(STLMainType mainType, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action, STLType type,
			STLCurrentThreadPolicy policy) {
		this.mainType = mainType;
		this.device = device;
		this.actor = actor;
		this.actorInstance = actorInstance;
		this.action = action;
		this.type = type;
		this.policy = policy;
		this.id = new STLValue<>(STLTag.TAG_ID, UUID.randomUUID().toString());
		this.threadID = new STLValue<>(STLTag.TAG_ThreadID, Thread.currentThread().getName());
		this.creaDate = new STLValue<>(STLTag.TAG_CreaDate, System.currentTimeMillis());
		this.firstPart = this.actPart = new STLPart(null, new STLIdent(actor + "", action != null ? action.valueString() : null));
		try {
			this.rspHost = new STLInitHost(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			this.rspHost = new STLInitHost("localhost");
		}
	}

	/**
	 * Fills the empty log target as a log of this one for the given thread; its processor objects
	 * come from the same processors.
	 */
	protected void createLogForThread(String className, String threadName, STLMsgBase target) {
		target.initIdentity(mainType, device, actor, actorInstance, action, type, policy);
		target.threadID = new STLValue<>(STLTag.TAG_ThreadID, threadName);
		target.contextID = contextID;
		target.contextRefID = contextRefID;
		target.cfg = cfg;
		target.processors = processors;
		target.shouldLog = shouldLog;
		target.mainLog = this;
		target.firstPart = target.actPart = new STLPart(null, new STLIdent(className, threadName));
		target.pos = new STLProcObjBase[pos.length];
		for (int i = 0; i < pos.length; i++) {
			try {
				if (pos[i] != null)
					target.pos[i] = ((STLMsgProc) processors.get(i).processor()).initLog(target);
			} catch (Exception e) {
				l.error("processor " + processors.get(i).getKey() + " is unable to init the thread log " + target.id, e);
			}
		}
	}

	public boolean isThradLog() {
		return mainLog != null;
	}

	/**
	 * The processor object of the given class, or null.
	 */
	public STLProcObjBase getProcessorObj(Class<? extends STLProcObjBase> c) {
		for (STLProcObjBase po : pos) {
			if (c.isInstance(po))
				return po;
		}
		return null;
	}

	/**
	 * The markers of the sub-transactions this log started.
	 */
	public List<String> subReferences() {
		return subReferences;
	}

	public void addSubTransactionMarker(String marker) {
		subReferences.add(marker);
	}

	/**
	 * Milliseconds this log spent waiting on other servers.
	 */
	public long getCommunicationPartTime() {
		return communicationPartTime;
	}

	public void addCommunicationPartTime(long millis) {
		communicationPartTime += millis;
	}

	public STLPart getFirstPart() {
		return firstPart;
	}

	public STLPart getActPart() {
		return actPart;
	}

	// ---- log calls

	/**
	 * Hands a message to every processor whose level takes it.
	 */
	protected void log(STLLevel level, Object obj) {
		if (obj instanceof Throwable) {
			logException(level, (Throwable) obj);
			return;
		}
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] != null && level.isLogged(processors.get(i).level()))
				level.log(pos[i], obj);
		}
	}

	protected void logException(STLLevel level, Throwable t) {
		STLException<Throwable> ex = new STLException<>(t, String.valueOf(t.getMessage()));
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] != null && level.isLogged(processors.get(i).level()))
				((STLMsgProc) processors.get(i).processor()).addException(pos[i], level, ex);
		}
	}

	/**
	 * Adds the content to the log and to every processor whose content level takes it; returns the
	 * action the content names.
	 */
	protected String addContentInt(STLLevel level, STLContent<?> content, boolean multiPart) {
		String usedAction = content.add(this, level);
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] != null && level.isLogged(processors.get(i).levelContent())) {
				STLMsgProc p = processors.get(i).processor();
				if (multiPart)
					p.addMultiPartContent(pos[i], level, content);
				else
					p.addContent(pos[i], level, content);
			}
		}
		return usedAction;
	}

	/**
	 * A request content: the action it names becomes the log's action, its size the request size.
	 */
	protected void addRequestContent(STLContent<?> content) {
		String usedAction = addContentInt(STLLevel.INFO, content, false);
		if (usedAction != null)
			action = new STLAction(usedAction);
		rqSize = new STLValue<>(STLTag.TAG_RQ_SIZE, (long) content.cachedData(this).length);
	}

	protected void addResponseContent(STLContent<?> content) {
		addContentInt(STLLevel.INFO, content, false);
		rspSize = new STLValue<>(STLTag.TAG_RSP_SIZE, (long) content.cachedData(this).length);
	}

	public void write(Object obj) {
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] != null)
				((STLMsgProc) processors.get(i).processor()).write(pos[i], obj);
		}
	}

	public void trace(Object obj) {
		log(STLLevel.TRACE, obj);
	}

	public void debug(Object obj) {
		log(STLLevel.DEBUG, obj);
	}

	public void info(Object obj) {
		log(STLLevel.INFO, obj);
	}

	public void notice(Object obj) {
		log(STLLevel.NOTICE, obj);
	}

	public void warn(Object obj) {
		log(STLLevel.WARN, obj);
	}

	public void warn(Object obj, Throwable t) {
		log(STLLevel.WARN, obj);
		logException(STLLevel.WARN, t);
	}

	public void error(Object obj) {
		log(STLLevel.ERROR, obj);
	}

	public void error(Object obj, Throwable t) {
		log(STLLevel.ERROR, obj);
		logException(STLLevel.ERROR, t);
	}

	public void critical(Object obj) {
		log(STLLevel.CRITICAL, obj);
	}

	public void alert(Object obj) {
		log(STLLevel.ALERT, obj);
	}

	public void emergency(Object obj) {
		log(STLLevel.EMERGENCY, obj);
	}

	public void timeLog(STLLevel level, Object obj) {
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] != null && level.isLogged(processors.get(i).level()))
				((STLMsgProc) processors.get(i).processor()).timeLog(level, pos[i], obj);
		}
	}

	public void addContent(STLLevel level, STLContent<?> content) {
		addContentInt(level, content, false);
	}

	public void addMultiPartContent(STLLevel level, STLContent<?> content) {
		addContentInt(level, new STLMultiPartWrapper(content), true);
	}

	// ---- parts

	public STLPart startPart(Class<?> c, String method) {
		return startPart(c.getName(), method);
	}

	public STLPart startPart(String className, String method) {
		actPart = new STLPart(actPart, new STLIdent(className, method));
		return actPart;
	}

	public void stopActPart() {
		if (actPart != firstPart) {
			actPart.stop();
			actPart = actPart.getParent();
		}
	}

	public STLIdent getActIdent() {
		return actPart.getIdent();
	}

	// ---- commit

	public void commit() throws Exception {
		if (committed)
			return;
		committed = true;
		while (actPart != firstPart)
			stopActPart();
		firstPart.stop();
		duration = new STLValue<>(STLTag.TAG_Duration, firstPart.getAllDoneIn());
		Exception error = null;
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] == null)
				continue;
			STLMsgProc p = processors.get(i).processor();
			try {
				if (mainLog != null) {
					synchronized (mainLog) {
						if (mainLog.pos[i] != null)
							p.commitThreadLog(mainLog.pos[i], pos[i]);
					}
				} else
					p.commit(pos[i]);
			} catch (Exception e) {
				l.error("processor " + processors.get(i).getKey() + " failed to commit the log " + id, e);
				error = error != null ? error : e;
			}
		}
		if (error != null)
			throw error;
	}

	public void commitCatched() {
		try {
			commit();
		} catch (Exception e) {
			l.error("commit of the log " + id + " failed", e);
		}
	}

	public STL stlForThread(String className, String method) {
		STLMsgBase log = new STLMsgBase();
		createLogForThread(className, method, log);
		return log;
	}

	// ---- state

	public STLValue<String> getID() {
		return id;
	}

	public STLValue<String> getThreadID() {
		return threadID;
	}

	public STLType getType() {
		return type;
	}

	public STLDevice getDevice() {
		return device;
	}

	public STLActor getActor() {
		return actor;
	}

	public STLActorInstance getActorInstance() {
		return actorInstance;
	}

	public STLAction getAction() {
		return action;
	}

	public void setAction(STLAction action) {
		this.action = action;
	}

	public STLValue<Long> getCreaDate() {
		return creaDate;
	}

	public STLValue<Long> getDuration() {
		return duration != null ? duration : new STLValue<>(STLTag.TAG_Duration, firstPart.getAllDoneIn());
	}

	public STLValue<String> getVersionInfo() {
		return new STLValue<>(STLTag.TAG_VersionInfo, cfg != null ? cfg.versionInfo() : "");
	}

	public String contextID() {
		return contextID;
	}

	public void contextID(String contextID) {
		this.contextID = contextID;
	}

	public String contextRefID() {
		return contextRefID;
	}

	public void contextRefID(String contextRefID) {
		this.contextRefID = contextRefID;
	}

	public List<STLInitHost> getInitHosts() {
		return initHosts;
	}

	public void addInitHost(String host) {
		addInitHost(new STLInitHost(host));
	}

	public void addInitHost(STLInitHost host) {
		initHosts.add(host);
	}

	public STLInitHost getRspHost() {
		return rspHost;
	}

	public STLValue<Long> getRqSize() {
		return rqSize;
	}

	public STLValue<Long> getRspSize() {
		return rspSize;
	}

	public STLNamedID getOrganization() {
		return organization;
	}

	public void setOrganization(STLNamedID organization) {
		this.organization = organization;
	}

	public STLNamedID getUser() {
		return user;
	}

	public void setUser(STLNamedID user) {
		this.user = user;
	}

	public ArrayList<STLPatID> getPatIDs() {
		return patIDs;
	}

	public void addPatID(STLPatID patID) {
		if (patIDs == null)
			patIDs = new ArrayList<>();
		patIDs.add(patID);
	}

	public void addIndexIDs(String... ids) {
		for (String i : ids) {
			if (i != null)
				indexIDs.add(i);
		}
	}

	public Set<String> getIndexIDsList() {
		return indexIDs;
	}

	public void addIndexText(String text) {
		if (text == null)
			return;
		if (indexTxt == null)
			indexTxt = new ArrayList<>();
		indexTxt.add(text);
	}

	public ArrayList<String> getIndexTxtList() {
		return indexTxt;
	}

	public void addValue(STLValue<?> value) {
		if (values == null)
			values = new ArrayList<>();
		values.add(value);
	}

	public ArrayList<STLValue<?>> getValues() {
		return values;
	}

	public void addProp(String key, Object value) {
		props.put(key, value);
	}

	public Object getProp(String key) {
		return props.get(key);
	}

	public STLConfig cfg() {
		return cfg;
	}

	public STLShouldLog shouldLog() {
		return shouldLog;
	}

	public boolean shouldLogDebug() {
		return shouldLog.debug();
	}

	public boolean shouldLogInfo() {
		return shouldLog.info();
	}

	public String toString() {
		return "STL[" + id + ", " + device + "/" + actor + "/" + actorInstance + "/" + action + "]";
	}
}
