// Stand-in for the maker's STL logging core: the field keys of a log's metadata document.
// Object type 0 is a single value, 1 a list of values.
package com.lanbelor.translog.log.obj;

import java.util.Date;
import java.util.HashMap;

public class STLTag<T> {

	private static final HashMap<String, STLTag<?>> mapKeys = new HashMap<>();

	public static final STLTag<String> TAG_ID = new STLTag<>("ID", STLTagType.ALL, 0);
	public static final STLTag<String> TAG_ContextID = new STLTag<>("CID", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_ContextRefID = new STLTag<>("CRID", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_ThreadID = new STLTag<>("TID", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_Type = new STLTag<>("TYP", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_Device = new STLTag<>("DEV", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_Action = new STLTag<>("ACT", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_Actor = new STLTag<>("ACR", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_ActorInstance = new STLTag<>("ACI", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_VersionInfo = new STLTag<>("VER", STLTagType.METADATA, 0);
	public static final STLTag<Long> TAG_CreaDate = new STLTag<>("CDA", STLTagType.METADATA, 0);
	public static final STLTag<Date> TAG_StoreDate = new STLTag<>("SDA", STLTagType.METADATA, 0);
	public static final STLTag<Long> TAG_Duration = new STLTag<>("DUR", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_InitHost = new STLTag<>("IHO", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_RspHost = new STLTag<>("RHO", STLTagType.METADATA, 0);
	public static final STLTag<Long> TAG_RQ_SIZE = new STLTag<>("RQS", STLTagType.METADATA, 0);
	public static final STLTag<Long> TAG_RSP_SIZE = new STLTag<>("RSS", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_Organization = new STLTag<>("ORG", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_User = new STLTag<>("USR", STLTagType.METADATA, 0);
	public static final STLTag<String> TAG_LEVEL_NAME = new STLTag<>("LVN", STLTagType.METADATA, 0);
	public static final STLTag<Integer> TAG_LEVEL_VALUE = new STLTag<>("LVV", STLTagType.METADATA, 1);
	public static final STLTag<String> TAG_BufferRef = new STLTag<>("BUF", STLTagType.METADATA, 1);
	public static final STLTag<String> TAG_PatID = new STLTag<>("PID", STLTagType.METADATA, 1);
	public static final STLTag<String> TAG_IDIndex = new STLTag<>("IDI", STLTagType.ALL, 1);
	public static final STLTag<String> TAG_SubRef = new STLTag<>("SRF", STLTagType.METADATA, 1);
	public static final STLTag<String> TAG_Parts = new STLTag<>("PAR", STLTagType.METADATA, 1);
	public static final STLTag<String> TAG_PartsTime = new STLTag<>("PAT", STLTagType.INDEX, 1);
	public static final STLTag<String> TAG_TXT_INDEX = new STLTag<>("TXT", STLTagType.INDEX, 0);

	private final String key;
	private final STLTagType tagType;
	private final int objectType;

	public STLTag(String key, STLTagType tagType, int objectType) {
		this.key = key;
		this.tagType = tagType;
		this.objectType = objectType;
		synchronized (mapKeys) {
			mapKeys.put(key, this);
		}
	}

	public String key() {
		return key;
	}

	public STLTagType getTagType() {
		return tagType;
	}

	public int getObjectType() {
		return objectType;
	}

	/**
	 * Every tag by its key.
	 */
	public static HashMap<String, STLTag<?>> getMapkeys() {
		return mapKeys;
	}

	public String toString() {
		return key;
	}
}
