// Stand-in for the maker's STL logging core: log levels, valued as syslog severities (TRACE
// below DEBUG); a level is taken where its value is at most the configured one. Each level has
// its own bit, summed into the LEVEL_NAME field.
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.processor.STLMsgProc;
import com.lanbelor.translog.log.processor.STLProcObjBase;

public enum STLLevel {

	OFF(-1), EMERGENCY(0), ALERT(1), CRITICAL(2), ERROR(3), WARN(4), NOTICE(5), INFO(6), DEBUG(7), TRACE(8);

	private final int value;

	STLLevel(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	public int bitFlag() {
		return value < 0 ? 0 : 1 << value;
	}

	/**
	 * True when this level is as severe as the given one or more.
	 */
	public boolean isLogged(STLLevel configured) {
		return value >= 0 && value <= configured.value;
	}

	public static STLLevel level4Int(Integer value) {
		for (STLLevel l : values()) {
			if (l.value == value)
				return l;
		}
		throw new IllegalArgumentException("no STLLevel for value " + value);
	}

	public static boolean isLevelFlagged(int bitLevels, STLLevel level) {
		return level.bitFlag() != 0 && (bitLevels & level.bitFlag()) != 0;
	}

	/**
	 * Hands the message to the method of the processor object's processor for this level.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void log(STLProcObjBase po, Object msg) {
		STLMsgProc p = (STLMsgProc) po.processor();
		switch (this) {
		case EMERGENCY: p.emergency(po, msg); break;
		case ALERT: p.alert(po, msg); break;
		case CRITICAL: p.critical(po, msg); break;
		case ERROR: p.error(po, msg); break;
		case WARN: p.warn(po, msg); break;
		case NOTICE: p.notice(po, msg); break;
		case INFO: p.info(po, msg); break;
		case DEBUG: p.debug(po, msg); break;
		case TRACE: p.trace(po, msg); break;
		default: p.write(po, msg);
		}
	}
}
