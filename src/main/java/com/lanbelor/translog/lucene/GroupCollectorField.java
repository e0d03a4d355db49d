package com.lanbelor.translog.lucene;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * holds all relevant information for the group collector
 *
 */
public class GroupCollectorField {
	/** the field */
	String field;
	/** read from doc or just use value */
	private boolean retrieveValueFromDoc;
	/** actual field index */
	SortedDocValues groupFieldTermIndex;

	/**
	 * @param field
	 *            the field to handle
	 * @param retrieveValueFromDoc
	 *            retrieve the field value from document or use the value
	 */
	public GroupCollectorField(String field, boolean retrieveValueFromDoc) {
		this.field = field;
		this.retrieveValueFromDoc = retrieveValueFromDoc;
	}

	/**
	 * @return the field
	 */
	public String getField() {
		return field;
	}

	/**
	 * Retrieve the value from the document or use the index value.
	 * 
	 * @return true if must get the value form document
	 */
	public boolean isRetrieveValueFromDoc() {
		return retrieveValueFromDoc;
	}

	
	/**
	 * you can modify the gather for the max, min, total , or other parameters (extend GroupCollectorField.handleOneValue for that)
	 * handle one value read from collector
	 * @param fieldMap
	 *            the field map with values
	 * @param doc
	 * @param indexSearcher
	 * @param docBaseDocIndex
	 * @param docIndex
	 * @return the document, if it was loaded
	 * @throws IOException
	 */
	Document handleOneValue(MyGroupCollector.GroupCollectorFieldArrayMap fieldMap, Document doc, IndexSearcher indexSearcher, int docBaseDocIndex, int docIndex)
			throws IOException {
		// Ord -1 means no term for this document in the segment; the doc is returned unchanged and
		// nothing is counted.
		int ord = groupFieldTermIndex.getOrd(docIndex);
		if (ord == -1)
			return doc;
		BytesRef br = new BytesRef();
		groupFieldTermIndex.lookupOrd(ord, br);

		// The key is the hash of the term bytes, not the ordinal, because ordinals differ between
		// segments while the bytes stay the same.
		int indexValue = br.hashCode();
		DistinctFieldInfo item = fieldMap.mapGrValues.valueForKey(indexValue);
		if (item == null) {
			String value = br.utf8ToString();
			// Only the first occurrence decides the shown value; later hits with the same key just
			// increment.
			if (fieldMap.field.isRetrieveValueFromDoc()) {
				// we only need the doc, if we must derive the value from the doc
				if (doc == null)
					doc = indexSearcher.doc(docBaseDocIndex);
				value = doc.get(fieldMap.field.getField());
			}
			item = new DistinctFieldInfo(value);
			fieldMap.mapGrValues.add(indexValue, item);
		}
		item.increaseCount();
		return doc;
	}

	/**
	 * set the next index
	 * @param context
	 * @throws IOException
	 */
	void setNextIndex(AtomicReaderContext context) throws IOException {
		// Must run for each segment before handleOneValue, because ordinals from one segment are
		// meaningless in another.
		this.groupFieldTermIndex = FieldCache.DEFAULT.getTermsIndex(context.reader(), getField());
	}
}
