// Stand-in for the maker's exception library: kinds of errors.
package com.lanbelor.exception.info;

public enum SExceptionInfo {
	UnableToAccessConfigEntry
}
