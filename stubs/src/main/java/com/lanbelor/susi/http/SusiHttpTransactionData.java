// Stand-in for the SUSI service framework: an HTTP request and its response.
package com.lanbelor.susi.http;

import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

public class SusiHttpTransactionData extends SusiTransactionData {

	/**
	 * the body of the request
	 */
	public record InputData(InputStream inputStream) {
		public void close() throws IOException {
			inputStream.close();
		}
	}

	private final HttpServletRequest httpRq;
	private final HttpServletResponse httpRsp;
	private final STLHttpRqContent httpRqContent;

	public SusiHttpTransactionData(HttpServletRequest httpRq, HttpServletResponse httpRsp, STLHttpRqContent httpRqContent) {
		this.httpRq = httpRq;
		this.httpRsp = httpRsp;
		this.httpRqContent = httpRqContent;
	}

	public HttpServletResponse httpRsp() {
		return httpRsp;
	}

	public STLHttpRqContent httpRqContent() {
		return httpRqContent;
	}

	public InputData inputData() throws IOException {
		return new InputData(httpRq.getInputStream());
	}
}
