/*
 * Counts log levels for the level field, whose indexed term is an integer bit mask of levels. A
 * document can carry several levels, so each flagged level raises its own counter. The
 * DistinctFieldInfo for a level is created on first sight and registered in the collector's field
 * map under the level's value rather than under a term hash.
 */
package com.lanbelor.translog.lucene;

import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLTag;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * specific handling for the level values
 * 
 */
public class LevelGroupCollectorField extends GroupCollectorField {

	/**
	 * One counter per level, null until a document first flags that level; kept on this object so
	 * later documents and reader segments keep adding to the entry already placed in the map.
	 */
	private DistinctFieldInfo trace;
	private DistinctFieldInfo debug;
	private DistinctFieldInfo info;
	private DistinctFieldInfo notice;
	private DistinctFieldInfo warn;
	private DistinctFieldInfo error;
	private DistinctFieldInfo critical;
	private DistinctFieldInfo alert;
	private DistinctFieldInfo emergency;

	public LevelGroupCollectorField() {
		// The false flag has no effect here, because this handleOneValue never loads the stored
		// document.
		super(STLTag.TAG_LEVEL_NAME.key(), false);
	}

	@Override
	Document handleOneValue(MyGroupCollector.GroupCollectorFieldArrayMap fieldMap, Document doc,
			IndexSearcher indexSearcher, int docBaseDocIndex, int docIndex) throws IOException {
		int ord = groupFieldTermIndex.getOrd(docIndex);
		if (ord == -1)
			return doc;
		BytesRef br = new BytesRef();
		groupFieldTermIndex.lookupOrd(ord, br);
		String indexValue = br.utf8ToString();
		// The term must be a decimal integer, otherwise parseInt throws NumberFormatException out
		// of collect().
		int bitLevels = Integer.parseInt(indexValue);

		// The checks are independent, not else-if: if isLevelFlagged reports both INFO and ERROR
		// for one mask, that single document raises both counters.
		if (STLLevel.isLevelFlagged(bitLevels, STLLevel.TRACE)) {
			if (trace == null) {
				trace = new DistinctFieldInfo(STLLevel.TRACE.name());
				// Keyed by the level's value, and the null check above ensures add runs only once
				// per level, so each level has a single map entry.
				fieldMap.mapGrValues.add(STLLevel.TRACE.value(), trace);
			}
			trace.increaseCount();
		}
		if (STLLevel.isLevelFlagged(bitLevels, STLLevel.DEBUG)) {
			if (debug == null) {
				debug = new DistinctFieldInfo(STLLevel.DEBUG.name());
				fieldMap.mapGrValues.add(STLLevel.DEBUG.value(), debug);
			}
			debug.increaseCount();
		}
		if (STLLevel.isLevelFlagged(bitLevels, STLLevel.INFO)) {
			if (info == null) {
				info = new DistinctFieldInfo(STLLevel.INFO.name());
				fieldMap.mapGrValues.add(STLLevel.INFO.value(), info);
			}
			info.increaseCount();
		}
		if (STLLevel.isLevelFlagged(bitLevels, STLLevel.NOTICE)) {
			if (notice == null) {
				notice = new DistinctFieldInfo(STLLevel.NOTICE.name());
				fieldMap.mapGrValues.add(STLLevel.NOTICE.value(), notice);
			}
			notice.increaseCount();
		}
		if (STLLevel.isLevelFlagged(bitLevels, STLLevel.WARN)) {
			if (warn == null) {
				warn = new DistinctFieldInfo(STLLevel.WARN.name());
				fieldMap.mapGrValues.add(STLLevel.WARN.value(), warn);
			}
			warn.increaseCount();
		}
		if (STLLevel.isLevelFlagged(bitLevels, STLLevel.ERROR)) {
			if (error == null) {
				error = new DistinctFieldInfo(STLLevel.ERROR.name());
				fieldMap.mapGrValues.add(STLLevel.ERROR.value(), error);
			}
			error.increaseCount();
		}
		if (STLLevel.isLevelFlagged(bitLevels, STLLevel.CRITICAL)) {
			if (critical == null) {
				critical = new DistinctFieldInfo(STLLevel.CRITICAL.name());
				fieldMap.mapGrValues.add(STLLevel.CRITICAL.value(), critical);
			}
			critical.increaseCount();
		}
		if (STLLevel.isLevelFlagged(bitLevels, STLLevel.ALERT)) {
			if (alert == null) {
				alert = new DistinctFieldInfo(STLLevel.ALERT.name());
				fieldMap.mapGrValues.add(STLLevel.ALERT.value(), alert);
			}
			alert.increaseCount();
		}
		if (STLLevel.isLevelFlagged(bitLevels, STLLevel.EMERGENCY)) {
			if (emergency == null) {
				emergency = new DistinctFieldInfo(STLLevel.EMERGENCY.name());
				fieldMap.mapGrValues.add(STLLevel.EMERGENCY.value(), emergency);
			}
			emergency.increaseCount();
		}

		// doc passes through unchanged so the next field handler in the collector can reuse it.
		return doc;
	}

}
