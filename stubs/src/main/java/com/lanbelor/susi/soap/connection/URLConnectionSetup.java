// Stand-in for the SUSI service framework: the URL of an endpoint to open a connection to.
package com.lanbelor.susi.soap.connection;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.translog.log.msg.STL;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

public class URLConnectionSetup {

	/**
	 * @param assertions WS-Security assertions, not sent by this stand-in
	 */
	public URL setup(WSE wse, STL stl, Element[] assertions) throws MalformedURLException {
		stl.debug("connect to " + wse.url());
		return new URL(wse.url());
	}
}
