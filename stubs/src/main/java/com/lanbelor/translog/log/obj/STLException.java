// Stand-in for the maker's STL logging core: an exception a log keeps, written as its stack trace.
package com.lanbelor.translog.log.obj;

import com.lanbelor.generalpurpose.utils.java.JavaTool;
import com.lanbelor.translog.log.msg.STL;

public class STLException<T extends Throwable> extends STLContent<T> {

	public STLException(T content, String description) {
		super(content, description);
	}

	public byte[] write(STL l) {
		return JavaTool.stacktraceToString(content).getBytes();
	}

	public T read(byte[] out) {
		throw new IllegalArgumentException("STLException - read not impl");
	}

	public String getType() {
		return content.getClass().getName();
	}
}
