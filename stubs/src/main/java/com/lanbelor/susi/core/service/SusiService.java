// Stand-in for the SUSI service framework: a service of a server configuration.
package com.lanbelor.susi.core.service;

import com.lanbelor.susi.core.SusiFilter;

public interface SusiService {

	public String getKey();

	public SusiFilter filter();
}
