// Stand-in for the SUSI service framework: one transaction of a service with its own log.
package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.translog.soap.QuareTec;

public class SusiTransactionInstance {

	private final SusiBaseServiceImpl service;
	private final SusiTransactionData data;
	private final QuareTec stl;

	public SusiTransactionInstance(SusiBaseServiceImpl service, SusiTransactionData data, QuareTec stl) {
		this.service = service;
		this.data = data;
		this.stl = stl;
	}

	public SusiBaseServiceImpl service() {
		return service;
	}

	public SusiTransactionData data() {
		return data;
	}

	public QuareTec stl() {
		return stl;
	}

	public String location() {
		return service.buildCfgHierarchyInfo();
	}
}
