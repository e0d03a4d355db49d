// Stand-in for the maker's STL logging core: marks a content to be gathered with others into one
// multipart buffer.
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

public class STLMultiPartWrapper extends STLContent<STLContent<?>> {

	public STLMultiPartWrapper(STLContent<?> content) {
		super(content, content.getDescription());
	}

	public byte[] write(STL l) {
		return content.cachedData(l);
	}

	public STLContent<?> read(byte[] out) {
		throw new IllegalArgumentException("STLMultiPartWrapper - read not impl");
	}

	public String getType() {
		return content.getType();
	}
}
