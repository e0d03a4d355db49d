// Stand-in for the maker's configuration library: a web service endpoint.
package com.lanbelor.config.interfaces;

public interface WSE extends EndpointCfg {

	public String url();
}
