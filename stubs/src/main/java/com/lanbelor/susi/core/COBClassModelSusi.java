// Stand-in for the SUSI service framework: the element names of a server configuration.
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.resource.endpoint.STLEndpoint;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.daemon.SusiDaemon;
import com.lanbelor.susi.core.service.threadpool.SusiThreadPool;
import com.lanbelor.susi.http.SusiHttpService;

public class COBClassModelSusi {

	static {
		COBClassModel.instance().addClassDef("SusiCfg", SusiCfg.class, "SUSI configuration");
		COBClassModel.instance().addClassDef("HttpService", SusiHttpService.class, "HTTP service");
		COBClassModel.instance().addClassDef("Daemon", SusiDaemon.class, "daemon service");
		COBClassModel.instance().addClassDef("Indexes", SusiResource.class, "STL indexes of a service");
		COBClassModel.instance().addClassDef("ThreadPool", SusiThreadPool.class, "thread pool of a service");
		COBClassModel.instance().addClassDef("WSE", WSEImpl.class, "web service endpoint");
		COBClassModel.instance().addClassDef("STLEndpoint", STLEndpoint.class, "local STL index");
	}

	public static void init() {
	}
}
