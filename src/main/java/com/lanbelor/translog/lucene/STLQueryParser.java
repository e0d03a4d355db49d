/*
 * Builds Lucene queries for the segment metadata index by extending the classic QueryParser. The
 * analyzer runs the full text field through StandardAnalyzer and every other field through
 * KeywordAnalyzer, so each of those values stays one term. getFieldQuery turns a plain term on a
 * numeric field into a range with equal inclusive bounds. That range reaches getRangeQuery, which
 * builds long ranges for dates and sizes and int ranges for the level value.
 */
package com.lanbelor.translog.lucene;

import com.lanbelor.translog.log.obj.STLTag;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

/**
 * query parser for the metadata index: the full text field is analyzed as written, the other
 * fields are matched as whole values, and the numeric fields (dates, sizes, level values) are
 * searched by number
 */
public class STLQueryParser extends QueryParser {

	public STLQueryParser(Version matchVersion, String field) {
		super(matchVersion, field, analyzer(matchVersion));
		// whole values keep their case, so wildcard and prefix terms must keep it too
		setLowercaseExpandedTerms(false);
	}

	/**
	 * Any field missing from the map falls back to the KeywordAnalyzer given as default.
	 */
	private static Analyzer analyzer(Version matchVersion) {
		Map<String, Analyzer> fields = new HashMap<String, Analyzer>();
		fields.put(STLTag.TAG_TXT_INDEX.key(), new StandardAnalyzer(matchVersion));
		return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), fields);
	}

	private static boolean isLong(String field) {
		return field.equals(STLTag.TAG_CreaDate.key()) || field.equals(STLTag.TAG_StoreDate.key()) || field.equals(STLTag.TAG_RQ_SIZE.key())
				|| field.equals(STLTag.TAG_RSP_SIZE.key());
	}

	@Override
	protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
		// For example, the term 512 on a size field becomes the inclusive range 512 to 512, which
		// matches only 512.
		if (isLong(field) || field.equals(STLTag.TAG_LEVEL_VALUE.key()))
			return getRangeQuery(field, queryText, queryText, true, true);
		return super.getFieldQuery(field, queryText, quoted);
	}

	@Override
	protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive, boolean endInclusive) throws ParseException {
		try {
			// A null or "*" bound is left open, so the range 100 to * matches every value from 100
			// upward.
			if (isLong(field))
				return NumericRangeQuery.newLongRange(field, part1 == null || part1.equals("*") ? null : Long.parseLong(part1),
						part2 == null || part2.equals("*") ? null : Long.parseLong(part2), startInclusive, endInclusive);
			if (field.equals(STLTag.TAG_LEVEL_VALUE.key()))
				return NumericRangeQuery.newIntRange(field, part1 == null || part1.equals("*") ? null : Integer.parseInt(part1),
						part2 == null || part2.equals("*") ? null : Integer.parseInt(part2), startInclusive, endInclusive);
		} catch (NumberFormatException e) {
			// A bound that is not a number, such as abc or a value too large for the type, is
			// reported as a ParseException, like a syntax error.
			throw new ParseException("no number in range of field " + field + ": " + e.getMessage());
		}
		// Fields that are not numeric get the parent parser's plain term range.
		return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
	}
}
