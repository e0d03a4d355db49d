// Stand-in for the maker's STL logging core: a piece of content a log keeps beside its text,
// written to bytes once (cachedData) for every processor.
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

import java.util.UUID;

public abstract class STLContent<T> {

	protected T content;
	private final String description;
	private final STLValue<String> id = new STLValue<>(STLTag.TAG_ID, UUID.randomUUID().toString());
	private byte[] cachedData;
	private boolean handled;

	public STLContent(T content, String description) {
		this.content = content;
		this.description = description;
	}

	public abstract String getType();

	public abstract byte[] write(STL l);

	public abstract T read(byte[] out);

	/**
	 * Called when the content is added to a log, before any processor sees it. Returns the
	 * action the content names, or null.
	 */
	public String add(STL l, STLLevel level) {
		return null;
	}

	public byte[] cachedData(STL l) {
		if (cachedData == null)
			cachedData = write(l);
		return cachedData;
	}

	public void clearCachedData() {
		cachedData = null;
	}

	public T getContent() {
		return content;
	}

	public void setContent(T content) {
		this.content = content;
		cachedData = null;
	}

	public String getDescription() {
		return description;
	}

	public STLValue<String> getID() {
		return id;
	}

	public boolean handled() {
		return handled;
	}

	public void handled(boolean handled) {
		this.handled = handled;
	}
}
