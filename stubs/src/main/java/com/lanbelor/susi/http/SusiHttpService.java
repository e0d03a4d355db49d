// Stand-in for the SUSI service framework: an HTTP service listening, in an embedded Tomcat, on
// the port and path of its url attribute. A POST runs the handlers, a GET answers alive.
package com.lanbelor.susi.http;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.soap.QuareTec;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public class SusiHttpService extends SusiBaseServiceImpl {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized void start(QuareTec log) throws Exception {
		URL url = new URL(getAttrVal("url"));
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("susi").toString());
		tomcat.setHostname(url.getHost());
		tomcat.setPort(url.getPort());
		tomcat.getConnector().setProperty("address", url.getHost());
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, getKey(), new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doPost(HttpServletRequest rq, HttpServletResponse rsp) throws IOException {
				QuareTec stl = stlInstance(new STLAction(getKey()));
				try {
					handle(rq, rsp, stl);
				} catch (Exception e) {
					stl.error(e);
					rsp.sendError(500, e.toString());
				} finally {
					stl.commitCatched();
				}
			}

			@Override
			protected void doGet(HttpServletRequest rq, HttpServletResponse rsp) throws IOException {
				QuareTec stl = stlInstance(new STLAction(getKey() + ".alive"));
				try {
					rsp.setContentType("text/plain");
					rsp.getWriter().write(alive(stl, SusiHttpService.this).toString());
				} catch (SException e) {
					rsp.sendError(500, e.toString());
				} finally {
					stl.commitCatched();
				}
			}
		});
		ctx.addServletMappingDecoded(url.getPath(), getKey());
		tomcat.start();
		log.info("service " + getKey() + " listens on " + url);
	}

	/**
	 * runs the handlers for the request; they write the response
	 */
	protected void handle(HttpServletRequest rq, HttpServletResponse rsp, QuareTec stl) throws Exception {
		STLHttpRqContent rqContent = stl.addHttpRequest(rq, null);
		runHandlers(new SusiHttpTransactionInstance(this, new SusiHttpTransactionData(rq, rsp, rqContent), stl));
	}
}
