/*
 * Response mapping buffer IDs to buffers on top of the base timing and error data; addBuffer
 * replaces any buffer already stored under the same ID.
 */
package com.lanbelor.translog.query.obj;

import java.util.HashMap;

public class STLBufferRsp extends STLBaseRsp {
	
	private static final long serialVersionUID = -6281294883606162106L;

	private HashMap<String, STLBuffer> buffers = new HashMap<String, STLBuffer>();

	public HashMap<String, STLBuffer> getBuffers() {
		return buffers;
	}

	public void setBuffers(HashMap<String, STLBuffer> buffers) {
		this.buffers = buffers;
	}
	
	public void addBuffer(String id, STLBuffer buffer) {
		buffers.put(id, buffer);		
	}


}
