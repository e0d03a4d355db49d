// Stand-in for the maker's code-system library: the error of reading or querying a configuration.
package com.lanbelor.codesystem.exception;

public class CodeSystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodeSystemException(String msg) {
		super(msg);
	}

	public CodeSystemException(Throwable cause) {
		super(cause);
	}

	public CodeSystemException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
