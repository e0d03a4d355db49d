// Stand-in for the maker's configuration library: a configured endpoint.
package com.lanbelor.config.interfaces;

public interface EndpointCfg {

	public String cfgKey();
}
