/*
 * Feeds each collected document's term for the field into a LatencyStats recorder instead of
 * counting distinct values. After the search, latencyStats() gives the histogram, and the field
 * map the collector passes in is never touched here.
 */
package com.lanbelor.translog.lucene;

import java.io.IOException;

import org.LatencyUtils.LatencyStats;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * provide the histogram values
 */
public class HistoCollectorField extends GroupCollectorField {
	/** the LatencyStats object */
	LatencyStats latencyStats = new LatencyStats();

	/**
	 * @param histoField
	 */
	public HistoCollectorField(String histoField) {
		super(histoField,false);
		System.out.println("create HistoCollectorField :"+histoField);
	}

	/**
	 * @return the latencyStats
	 */
	public LatencyStats latencyStats() {
		return latencyStats;
	}


	@Override
	Document handleOneValue(MyGroupCollector.GroupCollectorFieldArrayMap fieldMap, Document doc, IndexSearcher indexSearcher, int docBaseDocIndex, int docIndex)
			throws IOException {
		int ord = groupFieldTermIndex.getOrd(docIndex);
		// A document without a term for this field has ord -1 and records nothing.
		if (ord == -1)
			return doc;
		BytesRef br = new BytesRef();
		groupFieldTermIndex.lookupOrd(ord, br);
		
		// time values are in ms, but recordLatency() expects nanoseconds
		latencyStats.recordLatency(Long.parseLong(br.utf8ToString())*1000000L);
		return doc;
	}


}
