package com.lanbelor.translog.lucene;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;

/**
 * us the term() only. maybe return the document.
 *
 */
public class MyGroupCollector extends Collector {
	/**
	 * Counts every collected document, including those that contribute to no group.
	 */
	private int visitedDocs = 0;

	private IndexSearcher indexSearcher;

	/** holds information about the group collector field */
	public class GroupCollectorFieldArrayMap {
		/** the field */
		GroupCollectorField field = null;
		/** the map with all field information */
		IntKeySet<DistinctFieldInfo> mapGrValues;

		/**
		 * @param field
		 */
		GroupCollectorFieldArrayMap(GroupCollectorField field) {
			this.mapGrValues = new IntKeySet<DistinctFieldInfo>(30);
			this.field = field;
		}

		/**
		 * the map with all field information
		 * 
		 * @return the map
		 */
		public IntKeySet<DistinctFieldInfo> mapGrValues() {
			return mapGrValues;
		}

		/**
		 * the definition for the group collector field
		 * 
		 * @return the field
		 */
		public GroupCollectorField field() {
			return field;
		}
	}

	/** holds all information for the arrays */
	private GroupCollectorFieldArrayMap[] arrayMap = null;

	private int actDocBase = 0;

	/**
	 * create a grouping collector
	 * 
	 * @param fields
	 *            the fields to collect
	 * @param indexSearcher
	 *            the index searcher
	 */
	public MyGroupCollector(GroupCollectorField[] fields, IndexSearcher indexSearcher) {
		// One map per field, in the order of the fields array; groups() returns them in that same
		// order.
		this.indexSearcher = indexSearcher;
		arrayMap = new GroupCollectorFieldArrayMap[fields.length];
		for (int i = 0; i < fields.length; i++) {
			arrayMap[i] = new GroupCollectorFieldArrayMap(fields[i]);
		}
	}

	
	/**
	 * the collector does not use the scorer
	 */
	public void setScorer(Scorer scorer) throws IOException {
	}

	/** return the grouped values */
	public GroupCollectorFieldArrayMap[] groups() {
		return arrayMap;
	}

	/** number of documents visited */
	public int visitedDocs() {
		return visitedDocs;
	}

	/**
	 * the collector
	 */
	public void collect(int docIndex) throws IOException {
		visitedDocs++;
		// The doc is shared across all fields of one hit, so stored fields are loaded at most once
		// per document, provided each handler returns the doc it received.
		Document doc = null;

		// Segment-relative id plus segment base gives the top-level id. For example, docBase 1000
		// and docIndex 5 give 1005.
		int index = actDocBase + docIndex;
		for (int i = 0; i < arrayMap.length; i++) {
			GroupCollectorFieldArrayMap fieldMap = arrayMap[i];
			doc = fieldMap.field.handleOneValue(fieldMap, doc, indexSearcher, index, docIndex);
		}
	}

	/**
	 * set the next terms for the field value
	 */
	public void setNextReader(AtomicReaderContext context) throws IOException {
		// Must precede collect for this segment, because every field's term index is replaced here
		// and docBase shifts.
		actDocBase = context.docBase;

		for (int i = 0; i < arrayMap.length; i++) {
			GroupCollectorFieldArrayMap fieldMap = arrayMap[i];
			fieldMap.field.setNextIndex(context);
		}
	}

	@Override
	public boolean acceptsDocsOutOfOrder() {
		// Asks the searcher to deliver hits in increasing doc id order within each segment.
		return false;
	}

	/**
	 * the number of visited documents
	 * 
	 * @return the count
	 */
	public int getVisitedDocs() {
		return visitedDocs;
	}

	/**
	 * the associate index searcher
	 * @return the searcher
	 */
	public IndexSearcher getIndexSearcher() {
		return indexSearcher;
	}
}
