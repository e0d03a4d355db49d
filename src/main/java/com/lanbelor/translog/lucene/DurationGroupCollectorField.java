package com.lanbelor.translog.lucene;

import com.lanbelor.generalpurpose.utils.time.DurationPercentageCalculator;
import com.lanbelor.translog.log.obj.STLTag;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * special handling for the duration value
 * 
 */
public class DurationGroupCollectorField extends GroupCollectorField {
	/** is first value handled ? */
	private boolean firstDone = false;

	/** the calculator for the duration */
	private DurationPercentageCalculator percentage = new DurationPercentageCalculator();

	public DurationGroupCollectorField() {
		super(STLTag.TAG_Duration.key(), false);
	}

	@Override
	Document handleOneValue(MyGroupCollector.GroupCollectorFieldArrayMap fieldMap, Document doc,
			IndexSearcher indexSearcher, int docBaseDocIndex, int docIndex) throws IOException {
		// Ord -1 means this document has no term for the field in the current segment, so nothing
		// is recorded.
		int ord = groupFieldTermIndex.getOrd(docIndex);
		if (ord == -1)
			return doc;
		BytesRef br = new BytesRef();
		groupFieldTermIndex.lookupOrd(ord, br);

		int dur = 0;
		try {
			// A non-integer term is skipped entirely. It is not added to the statistics, and the
			// message is printed once for every such document.
			dur = Integer.parseInt(br.utf8ToString());
		} catch (Throwable e) {
			System.err.println("DurationGroupCollectorField - NO int value - old STL data model");
			return doc;
		}
		percentage.add(dur);

		// create special field entries
		if (!firstDone) {
			// The summary entries are registered only once per field instance, on the first value
			// that parses. Their getCount reads the shared calculator live, so later values show
			// up without re-adding. If no value ever parses, no entries appear.
			firstDone = true;

			DistinctFieldInfo mv = new MinValue();
			// Keyed by the instance hashCode, since these entries have no indexed term to hash.
			fieldMap.mapGrValues.add(mv.hashCode(), mv);

			mv = new MaxValue();
			fieldMap.mapGrValues.add(mv.hashCode(), mv);

			mv = new TotTimeValue();
			fieldMap.mapGrValues.add(mv.hashCode(), mv);

			mv = new CountValue();
			fieldMap.mapGrValues.add(mv.hashCode(), mv);

			mv = new CountP25();
			fieldMap.mapGrValues.add(mv.hashCode(), mv);

			mv = new CountP50();
			fieldMap.mapGrValues.add(mv.hashCode(), mv);

			mv = new CountP75();
			fieldMap.mapGrValues.add(mv.hashCode(), mv);

			mv = new CountP90();
			fieldMap.mapGrValues.add(mv.hashCode(), mv);

		}

		return doc;
	}

	/** holds the special value for minimum value of duration */
	public class MinValue extends DistinctFieldInfo {
		public MinValue() {
			super("MIN");
		}

		@Override
		public long getCount() {
			return percentage.min();
		}
	}

	/** holds the special value for maximum value of duration */
	public class MaxValue extends DistinctFieldInfo {
		public MaxValue() {
			super("MAX");
		}

		@Override
		public long getCount() {
			return percentage.max();
		}
	}

	/** holds the special value for total time value of duration */
	public class TotTimeValue extends DistinctFieldInfo {
		public TotTimeValue() {
			super("TOTAL");
		}

		@Override
		public long getCount() {
			return percentage.totalTime();
		}
	}

	/** holds the special value for count value of duration */
	public class CountValue extends DistinctFieldInfo {
		public CountValue() {
			super("COUNT");
		}

		@Override
		public long getCount() {
			return percentage.totalCount();
		}
	}

	/** holds the special value for percentile 25 */
	public class CountP25 extends DistinctFieldInfo {
		public CountP25() {
			super("P_25");
		}

		@Override
		public long getCount() {
			return percentage.calculateP(25);
		}
	}

	/** holds the special value for percentile 50 */
	public class CountP50 extends DistinctFieldInfo {
		public CountP50() {
			super("P_50");
		}

		@Override
		public long getCount() {
			return percentage.calculateP(50);
		}
	}

	/** holds the special value for percentile 75 */
	public class CountP75 extends DistinctFieldInfo {
		public CountP75() {
			super("P_75");
		}

		@Override
		public long getCount() {
			return percentage.calculateP(75);
		}
	}

	/** holds the special value for percentile 90 */
	public class CountP90 extends DistinctFieldInfo {
		public CountP90() {
			super("P_90");
		}

		@Override
		public long getCount() {
			return percentage.calculateP(90);
		}
	}
}
