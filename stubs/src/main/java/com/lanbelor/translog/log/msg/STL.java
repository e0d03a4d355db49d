// Stand-in for the maker's STL logging core: one transaction log. Each log call, content and
// exception reaches the processors of the STL config whose levels take it; commit hands each
// processor its object.
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.cfg.STLConfig;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLIdent;
import com.lanbelor.translog.log.obj.STLInitHost;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLNamedID;
import com.lanbelor.translog.log.obj.STLPatID;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.log.obj.STLValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface STL {

	public STLValue<String> getID();

	public STLValue<String> getThreadID();

	public STLType getType();

	public STLDevice getDevice();

	public STLActor getActor();

	public STLActorInstance getActorInstance();

	public STLAction getAction();

	public void setAction(STLAction action);

	/**
	 * Milliseconds since the epoch.
	 */
	public STLValue<Long> getCreaDate();

	/**
	 * Milliseconds from creation to commit; until then, up to now.
	 */
	public STLValue<Long> getDuration();

	public STLValue<String> getVersionInfo();

	public String contextID();

	public void contextID(String contextID);

	public String contextRefID();

	public void contextRefID(String contextRefID);

	public List<STLInitHost> getInitHosts();

	public void addInitHost(String host);

	public void addInitHost(STLInitHost host);

	public STLInitHost getRspHost();

	public STLValue<Long> getRqSize();

	public STLValue<Long> getRspSize();

	public STLNamedID getOrganization();

	public void setOrganization(STLNamedID organization);

	public STLNamedID getUser();

	public void setUser(STLNamedID user);

	public ArrayList<STLPatID> getPatIDs();

	public void addPatID(STLPatID patID);

	/**
	 * Null ids are left out.
	 */
	public void addIndexIDs(String... ids);

	public Set<String> getIndexIDsList();

	public void addIndexText(String text);

	public ArrayList<String> getIndexTxtList();

	public void addValue(STLValue<?> value);

	public ArrayList<STLValue<?>> getValues();

	/**
	 * marks a transaction this one started elsewhere, e.g. a request sent with this id
	 */
	public void addSubTransactionMarker(String marker);

	public void addProp(String key, Object value);

	public Object getProp(String key);

	/**
	 * Null when no STL config could be read.
	 */
	public STLConfig cfg();

	public STLShouldLog shouldLog();

	public boolean shouldLogDebug();

	public boolean shouldLogInfo();

	/**
	 * Log calls: a Throwable is logged as an exception with its stack trace.
	 */
	public void write(Object obj);

	public void trace(Object obj);

	public void debug(Object obj);

	public void info(Object obj);

	public void notice(Object obj);

	public void warn(Object obj);

	public void warn(Object obj, Throwable t);

	public void error(Object obj);

	public void error(Object obj, Throwable t);

	public void critical(Object obj);

	public void alert(Object obj);

	public void emergency(Object obj);

	public void timeLog(STLLevel level, Object obj);

	public void addContent(STLLevel level, STLContent<?> content);

	public void addMultiPartContent(STLLevel level, STLContent<?> content);

	/**
	 * Starts a part below the actual one; it becomes the actual part.
	 */
	public STLPart startPart(Class<?> c, String method);

	public STLPart startPart(String className, String method);

	/**
	 * Stops the actual part; its parent becomes the actual one. The first part stays until commit.
	 */
	public void stopActPart();

	public STLIdent getActIdent();

	public void commit() throws Exception;

	/**
	 * Commits and logs instead of throwing what fails.
	 */
	public void commitCatched();

	/**
	 * A log for work on another thread; its commit merges it into this log.
	 */
	public STL stlForThread(String className, String method);
}
