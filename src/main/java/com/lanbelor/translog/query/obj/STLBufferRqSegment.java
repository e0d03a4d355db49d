/*
 * Pairs one segment with the buffer IDs to fetch from it. Both the constructor and setBufferIDs
 * trim each given ID to the text before its first run of pipe characters.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;

public class STLBufferRqSegment implements Serializable {
	
	private static final long serialVersionUID = 1L;



	public STLBufferRqSegment() {
	}
	
	public STLBufferRqSegment(STLSegmentInfo segmentInfo, String... bufferIDs) {
		this.segmentInfo = segmentInfo;
		this.bufferIDs = toBufferIDs(bufferIDs);
	}
	
	/**
	 * For example abc||meta becomes abc and a plain abc stays abc; a null array is returned as is,
	 * while a null element fails in split.
	 */
	private String[] toBufferIDs(String[] buffers) {

		if(buffers == null)
			return buffers;
		
		String[] bufferIDs = new String[buffers.length];
		for (int i = 0; i < bufferIDs.length; i++) {
			bufferIDs[i] = buffers[i].split("\\|*\\|")[0];
		}
		
		return bufferIDs;
	}

	private STLSegmentInfo segmentInfo;
	private String[] bufferIDs;

	public STLSegmentInfo getSegmentInfo() {
		return segmentInfo;
	}

	public void setSegmentInfo(STLSegmentInfo segmentInfo) {
		this.segmentInfo = segmentInfo;
	}

	public String[] getBufferIDs() {
		return bufferIDs;
	}

	public void setBufferIDs(String[] bufferIDs) {
		this.bufferIDs = toBufferIDs(bufferIDs);
	}
}
