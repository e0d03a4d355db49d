package com.lanbelor.translog.query.obj;

import java.io.Serializable;

/**
 * An error a response carries: where and how severe, its code and context, and its stack trace.
 */
public class STLRspError implements Serializable {
	private static final long serialVersionUID = 1L;

	private String location;
	private String severity;
	private String code;
	private String context;
	private String stacktrace;

	public STLRspError(String location, String severity, String code, String context, String stacktrace) {
		this.location = location;
		this.severity = severity;
		this.code = code;
		this.context = context;
		this.stacktrace = stacktrace;
	}

	public String getLocation() {
		return location;
	}

	public String getSeverity() {
		return severity;
	}

	public String getCode() {
		return code;
	}

	public String getContext() {
		return context;
	}

	public String getStacktrace() {
		return stacktrace;
	}
}
