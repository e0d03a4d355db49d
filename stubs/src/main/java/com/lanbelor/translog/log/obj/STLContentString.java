// Stand-in for the maker's STL logging core: text content.
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

public class STLContentString extends STLContent<String> {

	public STLContentString(String content, String description) {
		super(content, description);
	}

	public byte[] write(STL l) {
		return content.getBytes();
	}

	public String read(byte[] out) {
		return new String(out);
	}

	public String getType() {
		return STLContentTypes.Text.name();
	}
}
