// Stand-in for the SUSI service framework: starts services. Its main starts every service of a
// server configuration: java ... SusiServiceStartStop <config> [class with a static init()
// that registers element names, read before the configuration] ...
package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.soap.QuareTec;

import java.util.ArrayList;
import java.util.List;

public class SusiServiceStartStop {

	private final SusiBaseServiceImpl service;

	public SusiServiceStartStop(SusiService service) {
		this.service = (SusiBaseServiceImpl) service;
	}

	public void startMainService(QuareTec log) throws Exception {
		log.info("start service " + service.buildCfgHierarchyInfo());
		service.start(log);
	}

	public static List<SusiBaseServiceImpl> startAll(String cfgName) throws Exception {
		List<SusiBaseServiceImpl> services = new ArrayList<>();
		new SUSICfgAccess(cfgName).cs().findObjects(new COBIteratorFilterClass(SusiBaseServiceImpl.class), services, true);
		for (SusiBaseServiceImpl s : services) {
			QuareTec log = s.stlInstance(new STLAction("start"));
			new SusiServiceStartStop(s).startMainService(log);
			log.commitCatched();
		}
		return services;
	}

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++)
			Class.forName(args[i]).getMethod("init").invoke(null);
		startAll(args[0]);
	}
}
