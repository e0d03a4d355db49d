package com.lanbelor.translog.log.cfg;

/**
 * cfg of the syslog processor; attributes host and port (see STLMsgProcSysLog), protocol
 * (the syslog4j protocol, default udp), addLevelToMsg and addMethodToMsg (default true)
 */
public class SysLogProcessorCfg extends STLProcessorCfg {

	private static final long serialVersionUID = 1L;

	public String getUsedProt() {
		return getAttrVal("protocol", "udp");
	}

	public boolean isAddLevelToMsg() {
		return getAttrValBool("addLevelToMsg", true);
	}

	public boolean isAddMethodToMsg() {
		return getAttrValBool("addMethodToMsg", true);
	}
}
