// Stand-in for the maker's STL logging core: a console log with no processors; it prints each
// log call, exception and content at or above its STLShouldLog level (INFO by default).
package com.lanbelor.translog.log.msg;

import com.lanbelor.generalpurpose.utils.java.JavaTool;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLMainType;
import com.lanbelor.translog.log.obj.STLShouldLog;

public class STLSysOut extends STLMsgBase {

	public STLSysOut() {
		this(new STLShouldLog(STLLevel.INFO));
	}

	public STLSysOut(STLShouldLog shouldLog) {
		initIdentity(STLMainType.STL, null, null, null, null, null, null);
		this.shouldLog = shouldLog;
	}

	@Override
	protected void log(STLLevel level, Object obj) {
		if (obj instanceof Throwable)
			logException(level, (Throwable) obj);
		else if (shouldLog.log(level))
			System.out.println(level + " [" + getActIdent() + "] " + obj);
	}

	@Override
	protected void logException(STLLevel level, Throwable t) {
		if (shouldLog.log(level))
			System.out.println(level + " [" + getActIdent() + "] " + JavaTool.stacktraceToString(t));
	}

	@Override
	protected String addContentInt(STLLevel level, STLContent<?> content, boolean multiPart) {
		String usedAction = content.add(this, level);
		if (shouldLog.log(level))
			System.out.println(level + " [" + getActIdent() + "] " + content.getType() + "/" + content.getDescription() + "\n" + new String(content.cachedData(this)));
		return usedAction;
	}

	@Override
	public STL stlForThread(String className, String method) {
		return new STLSysOut(shouldLog);
	}
}
