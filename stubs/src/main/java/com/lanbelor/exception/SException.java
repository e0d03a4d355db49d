// Stand-in for the maker's exception library: an error of a service with its kind (one of the
// SExceptionInfo enums), context and location.
package com.lanbelor.exception;

public class SException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Enum<?> info;

	public SException(Enum<?> info, String context, String location) {
		this(info, context, location, null);
	}

	public SException(Enum<?> info, String location, Throwable cause) {
		this(info, null, location, cause);
	}

	public SException(Enum<?> info, String context, String location, Throwable cause) {
		super(info + (context != null ? " " + context : "") + " [" + location + "]" + (cause != null ? ": " + cause : ""), cause);
		this.info = info;
	}

	public Enum<?> info() {
		return info;
	}
}
