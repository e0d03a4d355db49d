// Stand-in for the maker's STL logging core: the STL config, read from XML by the code-system
// stand-in. Its children: Processors (each processor's cfg), STLActionDef (Action entries:
// key = SOAP action, display, specActionPath), SoapContentProcessors. (PartHisto is a child of
// a processor element, read by that processor.)
package com.lanbelor.translog.log.cfg;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;

public class STLConfig extends CodeItem {

	private static final long serialVersionUID = 1L;

	static {
		COBClassModel.instance().addClassDef("STLConfig", STLConfig.class, "STL configuration");
		COBClassModel.instance().addClassDef("Processors", STLProcessorsCfg.class, "STL processors");
		COBClassModel.instance().addClassDef("Filter", FilterCfg.class, "STL processor filter");
		COBClassModel.instance().addClassDef("Action", STLActionInfo.class, "STL action definition");
	}

	/**
	 * Registers the element names of the STL config; calling it loads the class.
	 */
	public static void init() {
	}

	public STLProcessorsCfg getProcessorsCfg() {
		for (CodeObject co : getChilds()) {
			if (co instanceof STLProcessorsCfg)
				return (STLProcessorsCfg) co;
		}
		return null;
	}

	/**
	 * The definition of the given action, or null.
	 */
	public STLActionInfo getAction(String action) throws CodeSystemException {
		CodeItem defs = getCI("STLActionDef");
		if (defs == null || action == null)
			return null;
		CodeItem ci = defs.getCI(action);
		return ci instanceof STLActionInfo ? (STLActionInfo) ci : null;
	}

	public boolean prettyPrintXml() {
		return getAttrValBool("prettyPrintXml", true);
	}

	public boolean logSoapEnv() {
		return getAttrValBool("logSoapEnv", false);
	}

	public String versionInfo() {
		return getAttrVal("versionInfo", "");
	}
}
