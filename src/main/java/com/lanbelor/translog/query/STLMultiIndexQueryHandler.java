/*
 * Runs each query type across several index segments at once, by handing every selected segment to
 * the inherited single-segment implementation in STLQueryHandler inside a MultiRunnableContainer
 * bounded by maxParallel. Each public method follows the same order: open a part on the shared
 * logger, reject an empty segment list, queue one runnable per segment with its own derived
 * logger, wait for all of them, then parse each per-segment XML reply and fold it into one
 * combined response object. A segment whose runnable threw becomes one error entry instead of
 * aborting the call, and the merged response is rebuilt as XML with the server duration set.
 * Distinct results are merged through string keys built and split by the static key helpers at the
 * end.
 */
package com.lanbelor.translog.query;

import com.lanbelor.generalpurpose.utils.thread.BaseMultiRunnable;
import com.lanbelor.generalpurpose.utils.thread.MultiRunnableContainer;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.translog.log.msg.STLPart;
import com.lanbelor.translog.lucene.DistinctFieldInfo;
import com.lanbelor.translog.query.exceptions.NoSegmentSelectedException;
import com.lanbelor.translog.query.obj.STLBuffer;
import com.lanbelor.translog.query.obj.STLBufferRq;
import com.lanbelor.translog.query.obj.STLBufferRqSegment;
import com.lanbelor.translog.query.obj.STLBufferRsp;
import com.lanbelor.translog.query.obj.STLDistinct;
import com.lanbelor.translog.query.obj.STLDistinctItem;
import com.lanbelor.translog.query.obj.STLDistinctRq;
import com.lanbelor.translog.query.obj.STLDistinctRsp;
import com.lanbelor.translog.query.obj.STLInvalidateSearcherRq;
import com.lanbelor.translog.query.obj.STLInvalidateSearcherRsp;
import com.lanbelor.translog.query.obj.STLListIndexRq;
import com.lanbelor.translog.query.obj.STLListIndexRsp;
import com.lanbelor.translog.query.obj.STLOverviewRq;
import com.lanbelor.translog.query.obj.STLOverviewRsp;
import com.lanbelor.translog.query.obj.STLSegmentInfo;
import com.lanbelor.translog.query.obj.STLStatRq;
import com.lanbelor.translog.query.obj.STLStatRsp;
import com.lanbelor.translog.soap.QuareTec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.w3c.dom.Element;

public class STLMultiIndexQueryHandler extends STLQueryHandler {
	/**
	 * Shared by every call on this handler: each public method opens a part on it and closes it in
	 * finally, and each segment thread gets its own instance derived from it through stlForThread.
	 */
	private QuareTec l;
	/**
	 * Passed as the parallel bound to every MultiRunnableContainer this class creates; stays 10
	 * unless a constructor with maxParallel is used.
	 */
	private int maxParallel = 10;
	/**
	 * Stays null with the constructors that take no executor, and is handed on as is. loadBuffer
	 * never passes it, because it uses the container constructor without an executor.
	 */
	private ThreadPoolExecutor executor;

	public STLMultiIndexQueryHandler(String rqUrl, QuareTec l, ThreadPoolExecutor executor) {
		super(rqUrl);
		this.l = l;
		this.executor = executor;
	}

	public STLMultiIndexQueryHandler(String rqUrl, QuareTec l) {
		super(rqUrl);
		this.l = l;
	}

	public STLMultiIndexQueryHandler(String rqUrl, int maxParallel, QuareTec l, ThreadPoolExecutor executor) {
		super(rqUrl);
		this.l = l;
		this.maxParallel = maxParallel;
		this.executor = executor;
	}

	public STLMultiIndexQueryHandler(String rqUrl, int maxParallel, QuareTec l) {
		super(rqUrl);
		this.l = l;
		this.maxParallel = maxParallel;
	}

	/**
	 * Each segment gets its own request copied from the segment plus the caller's searcherStateID.
	 * Only errors are merged, since the combined response carries nothing else from the segments.
	 */
	public Element invalidateSearcher(final STLInvalidateSearcherRq invRg) throws Exception {
		final long start = System.currentTimeMillis();

		MultiRunnableContainer<STLSegmentInfo, Element> thradContainer = new MultiRunnableContainer<STLSegmentInfo, Element>(STLMultiIndexQueryHandler.class.getSimpleName(),
				maxParallel, l, executor);

		// startPart is paired with stopActPart in the finally block, so the part is closed even
		// when the empty-segment check throws.
		l.startPart(this.getClass(), "invalidateSearcher");
		l.debug("start to invalidateSearcher");
		try {
			if (invRg.getSegments().size() == 0)
				throw new NoSegmentSelectedException("listSegments needs at least one selected segment");
			for (int i = 0; i < invRg.getSegments().size(); i++) {
				STLSegmentInfo s = invRg.getSegments().get(i);
				// The runnable gets the segment as its input and a per-thread logger named
				// Thread-i, where i is the segment's position in the request.
				thradContainer.add(new BaseMultiRunnable<STLSegmentInfo, Element>(s,
						l.stlForThread("invalidateSearcher", "Thread-" + i)) {
					@Override
					public Element exec(STLSegmentInfo rq) throws Throwable {
						QuareTec lth = (QuareTec) log();
						try {
							STLInvalidateSearcherRq irq = new STLInvalidateSearcherRq(rq);
							irq.setSearcherStateID(invRg.getSearcherStateID());
							// The qualified super call reaches STLQueryHandler's two-argument
							// implementation even if a subclass overrides that method, so the
							// fan-out never calls back into itself.
							return STLMultiIndexQueryHandler.super.invalidateSearcher(irq, lth);
						} finally {
							// Runs whether the superclass call returns or throws, so each thread's
							// logger is committed in both cases.
							lth.commitCatched();
						}
					}
				});
			}

			// Results are read only after this returns, because the loop below reads getRsp and
			// getError from every runnable.
			thradContainer.waitForAll();

			STLInvalidateSearcherRsp rsp = new STLInvalidateSearcherRsp();
			STLQueryParser parser = new STLQueryParser();
			// A successful runnable's XML is parsed and its errors are copied. A failed runnable's
			// throwable becomes a single error entry, so one broken segment still leaves a valid
			// combined reply.
			for (BaseMultiRunnable<?, Element> th : thradContainer) {
				if (th.getError() == null) {
					STLInvalidateSearcherRsp oneRsp = parser.parseInvalidateSearcherRsp(th.getRsp());
					rsp.getErrors().addAll(oneRsp.getErrors());
				} else {
					rsp.getErrors().add(STLQueryBuilder.createError(th.getError()));
				}
			}
			// The duration is measured from the start time taken at the top of the method, before
			// the container was created.
			rsp.setDurationServer(System.currentTimeMillis() - start);
			Element e = new STLQueryBuilder().buildInvalidateSearcherRsp(rsp).getDocumentElement();
			l.debug("invalidateSearcher end");
			return e;
		} finally {
			l.stopActPart();
		}
	}

	/**
	 * Same fan-out as invalidateSearcher, except that the request segment is passed unchanged and
	 * the per-segment segment lists are appended along with the errors.
	 */
	public Element listSegments(final STLListIndexRq rq) throws Exception {
		long start = System.currentTimeMillis();

		MultiRunnableContainer<STLSegmentInfo, Element> thradContainer = new MultiRunnableContainer<STLSegmentInfo, Element>(STLMultiIndexQueryHandler.class.getSimpleName(),
				maxParallel, l, executor);

		l.startPart(this.getClass(), "listSegments");
		l.debug("start to listSegments");
		try {

			if (rq.getSegments().size() == 0)
				throw new NoSegmentSelectedException("listSegments needs at least one selected segment");
			for (int i = 0; i < rq.getSegments().size(); i++) {
				STLSegmentInfo s = rq.getSegments().get(i);
				thradContainer.add(new BaseMultiRunnable<STLSegmentInfo, Element>(s,
						l.stlForThread("listSegments", "Thread-" + i)) {
					@Override
					public Element exec(STLSegmentInfo rq) throws Throwable {
						QuareTec lth = (QuareTec) log();
						try {
							return STLMultiIndexQueryHandler.super.listSegments(rq, lth);
						} finally {
							lth.commitCatched();
						}
					}
				});
			}

			thradContainer.waitForAll();

			STLListIndexRsp rsp = new STLListIndexRsp();
			STLQueryParser parser = new STLQueryParser();
			for (BaseMultiRunnable<?, Element> th : thradContainer) {
				if (th.getError() == null) {
					STLListIndexRsp oneRsp = parser.parseListRsp(th.getRsp());
					rsp.getErrors().addAll(oneRsp.getErrors());
					rsp.getSegments().addAll(oneRsp.getSegments());
				} else {
					rsp.getErrors().add(STLQueryBuilder.createError(th.getError()));
				}
			}
			rsp.setDurationServer(System.currentTimeMillis() - start);
			Element e = new STLQueryBuilder().buildListRsp(rsp).getDocumentElement();
			l.debug("listSegments end");
			return e;
		} finally {
			l.stopActPart();
		}
	}

	/**
	 * Merges distinct-value results across segments. Histogram fields are dropped. Duration fields
	 * combine their MIN, MAX, TOTAL, COUNT and P_ items by the rules below, and all other types
	 * sum counts per value. visitedDocs is summed over successful segments.
	 */
	public Element queryDistinct(final STLDistinctRq rq) throws Throwable {
		STLPart part = l.startPart(this.getClass(), "queryDistinct");
		l.debug("start to queryDistinct");
		try {
			if (rq.getSegments().size() == 0)
				throw new NoSegmentSelectedException("queryDistinct needs at least one selected segment");

			MultiRunnableContainer<STLSegmentInfo, Element> thradContainer = new MultiRunnableContainer<STLSegmentInfo, Element>(STLMultiIndexQueryHandler.class.getSimpleName(),
					maxParallel, l, executor);
			for (int i = 0; i < rq.getSegments().size(); i++) {
				STLSegmentInfo seg = rq.getSegments().get(i);
				thradContainer.add(new BaseMultiRunnable<STLSegmentInfo, Element>(seg,
						l.stlForThread("queryDistinct", "Thread-" + i)) {
					@Override
					public Element exec(STLSegmentInfo seg) throws Throwable {
						QuareTec lth = (QuareTec) log();
						try {
							// cloneForSegment narrows the shared request to this thread's segment,
							// so the request object itself is not changed across threads.
							return STLMultiIndexQueryHandler.super.queryDistinct(rq.cloneForSegment(seg), lth);
						} finally {
							lth.commitCatched();
						}
					}
				});
			}

			thradContainer.waitForAll();

			// create a map to join all result
			HashMap<String, Object> mapAll = new HashMap<String, Object>();
			STLDistinctRsp rsp = new STLDistinctRsp();
			STLQueryParser parser = new STLQueryParser();
			for (BaseMultiRunnable<?, Element> th : thradContainer) {
				if (th.getError() == null) {
					STLDistinctRsp oneRsp = parser.parseDistinctRsp(th.getRsp());
					rsp.setVisitedDocs(rsp.getVisitedDocs() + oneRsp.getVisitedDocs());
					rsp.getErrors().addAll(oneRsp.getErrors());
					for (STLDistinct field : oneRsp.getFields()) {
						// currently the histogram is not covered
						if (field.type() != null && field.type().equals(STLDistinct.STLDistinctType.histogram))
							continue;
						// Fields with the same name and type from different segments share one
						// inner map keyed by item value. A field of the same name but a different
						// type gets its own key.
						String fieldKey = createFieldKey(field);
						@SuppressWarnings("unchecked")
						HashMap<String, Object> oneFieldMap = (HashMap<String, Object>) mapAll.get(fieldKey);
						if (oneFieldMap == null) {
							oneFieldMap = new HashMap<String, Object>(); // <Value,
																			// Count>
							mapAll.put(fieldKey, oneFieldMap);
						}
						for (STLDistinctItem item : field.getItems()) {
							DistinctFieldInfo fInfo = (DistinctFieldInfo) oneFieldMap.get(item.getValue());
							if (fInfo == null) {
								fInfo = new DistinctFieldInfo(item.getValue());
								// The -1 sentinel also makes the TOTAL and COUNT branch take the
								// first segment's value rather than adding to it. Fields with
								// other names start with DistinctFieldInfo's own initial count.
								if (field.getField().equals("DUR"))
									fInfo.setCount(-1); // otherwise, the min
														// will be 0
								oneFieldMap.put(item.getValue(), fInfo);
							}

							// With the DUR sentinel, MIN values 5 then 3 give 3, and MAX values 5
							// then 3 keep 5, because the first value always replaces -1.
							if (field.type() != null && field.type().equals(STLDistinct.STLDistinctType.duration)) {
								if (item.getValue().equals("MIN")) {
									if (fInfo.getCount() != -1 && fInfo.getCount() <= item.getCount())
										continue;
									fInfo.setCount(item.getCount());
								} else if (item.getValue().equals("MAX")) {
									if (fInfo.getCount() != -1 && fInfo.getCount() >= item.getCount())
										continue;
									fInfo.setCount(item.getCount());
								} else if (item.getValue().equals("TOTAL")
										|| item.getValue().equals("COUNT")) {
									// Summed across segments: TOTAL 10 in one segment and 7 in
									// another gives 17. The same applies to COUNT.
									if (fInfo.getCount() != -1)
										fInfo.setCount(fInfo.getCount() + item.getCount());
									else
										fInfo.setCount(item.getCount());
								} else if (item.getValue().startsWith("P_")) {
									// Percentile items keep the largest per-segment value (P_90 of
									// 4 and 6 gives 6). This is an upper bound, not a recomputed
									// percentile.
									if (fInfo.getCount() < item.getCount())
										fInfo.setCount(item.getCount());
								}
							} else {
								// Non-duration values add up their occurrence counts: value X
								// counted 2 in one segment and 3 in another ends at 5.
								fInfo.setCount(fInfo.getCount() + item.getCount());
							}
						}
					}
				} else {
					rsp.getErrors().add(STLQueryBuilder.createError(th.getError()));
				}
			}

			// now build the result map
			for (Iterator<Map.Entry<String, Object>> it = mapAll.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> entry = it.next();
				if (entry.getValue() instanceof STLDistinct)
					rsp.getFields().add((STLDistinct) entry.getValue());
				else {
					@SuppressWarnings("unchecked")
					Iterator<Object> itOneFiled = ((HashMap<String, Object>) entry.getValue()).values().iterator();
					// Name and type are recovered from the key by splitting at its last
					// underscore, so a key written without a type part keeps only the text before
					// its last underscore as the name.
					STLDistinct field = new STLDistinct(getFieldTypeFromKey(entry.getKey()),
							getFieldNameFromKey(entry.getKey()));
					rsp.getFields().add(field);
					while (itOneFiled.hasNext()) {
						Object obj = itOneFiled.next();
						if (obj instanceof STLDistinct)
							continue;
						DistinctFieldInfo fInfo = (DistinctFieldInfo) obj;
						field.getItems().add(new STLDistinctItem(fInfo.getValue(), fInfo.getCount()));
					}
				}
			}
			// The duration is taken from the part's start, so it includes the empty-segment check
			// and thread setup.
			rsp.setDurationServer(System.currentTimeMillis() - part.getStart());
			// re-create xml
			Element e = new STLQueryBuilder().buildDistinctRsp(rsp).getDocumentElement();
			l.debug("queryDistinct end");
			return e;
		} finally {
			l.stopActPart();
		}
	}

	/**
	 * Fans out one cloned request per segment. From each successful reply it copies the errors
	 * and, when the reply has segments, adds visitedDocs and the first segment.
	 */
	public Element queryOverview(final STLOverviewRq rq) throws Exception {
		STLPart part = l.startPart(this.getClass(), "queryOverview");
		l.debug("start to queryOverview for segment size :" + rq.getSegments().size());
		try {

			if (rq.getSegments().size() == 0)
				throw new NoSegmentSelectedException("queryOverview needs at least one selected segment");

			MultiRunnableContainer<STLSegmentInfo, Element> thradContainer = new MultiRunnableContainer<STLSegmentInfo, Element>(STLMultiIndexQueryHandler.class.getSimpleName(),
					maxParallel, l, executor);
			for (int i = 0; i < rq.getSegments().size(); i++) {
				STLSegmentInfo seg = rq.getSegments().get(i);
				thradContainer.add(new BaseMultiRunnable<STLSegmentInfo, Element>(seg,
						l.stlForThread("queryOverview", "Thread-" + i)) {
					@Override
					public Element exec(STLSegmentInfo seg) throws Throwable {
						QuareTec lth = (QuareTec) log();
						try {
							lth.debug("queryOverview for segment :" + seg + ", refreshSearcher :" + rq.isRefreshSearcher());
							return STLMultiIndexQueryHandler.super.queryOverview(rq.cloneForSegment(seg), lth);
						} finally {
							lth.commitCatched();
						}
					}
				});
			}

			thradContainer.waitForAll();

			STLOverviewRsp rsp = new STLOverviewRsp();
			STLQueryParser parser = new STLQueryParser();
			for (BaseMultiRunnable<?, Element> th : thradContainer) {
				l.debug("start to queryOverview for segment size :" + th.toString());

				if (th.getError() == null) {
					STLOverviewRsp oneRsp = parser.parseOverviewRsp(th.getRsp());
					// A response without segments contributes only its errors, no visited docs.
					// Only the first segment of each response is taken.
					rsp.getErrors().addAll(oneRsp.getErrors());
					if (oneRsp.getSegments().size() > 0) {
						rsp.setVisitedDocs(rsp.getVisitedDocs() + oneRsp.getVisitedDocs());
						rsp.getSegments().add(oneRsp.getSegments().get(0));
					}
				} else {
					rsp.getErrors().add(STLQueryBuilder.createError(th.getError()));
				}
			}
			rsp.setDurationServer(System.currentTimeMillis() - part.getStart());
			Element e = new STLQueryBuilder().buildOverviewRsp(rsp).getDocumentElement();
			l.debug("queryOverview end");
			return e;
		} finally {
			l.stopActPart();
		}
	}

	/**
	 * Same shape as queryOverview, but every segment of a non-empty reply is appended rather than
	 * only the first one.
	 */
	public Element queryStat(final STLStatRq rq) throws Exception {
		STLPart part = l.startPart(this.getClass(), "queryStat");
		l.debug("start to queryStat for segment size :" + rq.getSegments().size());
		try {

			if (rq.getSegments().size() == 0)
				throw new NoSegmentSelectedException("queryStat needs at least one selected segment");

			MultiRunnableContainer<STLSegmentInfo, Element> thradContainer = new MultiRunnableContainer<STLSegmentInfo, Element>(STLMultiIndexQueryHandler.class.getSimpleName(),
					maxParallel, l, executor);
			for (int i = 0; i < rq.getSegments().size(); i++) {
				STLSegmentInfo seg = rq.getSegments().get(i);
				thradContainer.add(new BaseMultiRunnable<STLSegmentInfo, Element>(seg,
						l.stlForThread("queryStat", "Thread-" + i)) {
					@Override
					public Element exec(STLSegmentInfo seg) throws Throwable {
						QuareTec lth = (QuareTec) log();
						try {
							lth.debug("queryStat for segment :" + seg + ", refreshSearcher :" + rq.isRefreshSearcher());
							return STLMultiIndexQueryHandler.super.queryStat(rq.cloneForSegment(seg), lth);
						} finally {
							lth.commitCatched();
						}
					}
				});
			}

			thradContainer.waitForAll();

			STLStatRsp rsp = new STLStatRsp();
			STLQueryParser parser = new STLQueryParser();
			for (BaseMultiRunnable<?, Element> th : thradContainer) {
				if (th.getError() == null) {
					STLStatRsp oneRsp = parser.parseStatRsp(th.getRsp());
					// A response without segments contributes only its errors. Otherwise, all of
					// its segments are appended.
					rsp.getErrors().addAll(oneRsp.getErrors());
					if (oneRsp.getSegments().size() > 0) {
						rsp.setVisitedDocs(rsp.getVisitedDocs() + oneRsp.getVisitedDocs());
						rsp.getSegments().addAll(oneRsp.getSegments());
					}
				} else {
					rsp.getErrors().add(STLQueryBuilder.createError(th.getError()));
				}

			}
			rsp.setDurationServer(System.currentTimeMillis() - part.getStart());
			Element e = new STLQueryBuilder().buildStatRsp(rsp).getDocumentElement();
			l.debug("queryStat end");
			return e;
		} finally {
			l.stopActPart();
		}
	}

	/**
	 * Splits the request into its per-segment entries and loads each in parallel. Every thread
	 * receives the same soapAttachments list, and each reply's buffers are merged into one
	 * response by their keys through addBuffer.
	 */
	public Element loadBuffer(final STLBufferRq rq, final List<SoapAttachment> soapAttachments) throws Exception {
		STLPart part = l.startPart(this.getClass(), "loadBuffer");
		l.debug("start to loadBuffer");
		try {
			if (rq.size() == 0)
				throw new NoSegmentSelectedException("loadBuffer needs at least one selected segment");

			// The container gets no executor here, unlike the other methods, even when this
			// handler was built with one.
			MultiRunnableContainer<STLBufferRqSegment, Element> thradContainer = new MultiRunnableContainer<STLBufferRqSegment, Element>(STLMultiIndexQueryHandler.class.getSimpleName(),
					maxParallel, l);
			for (int i = 0; i < rq.size(); i++) {
				STLBufferRqSegment seg = rq.get(i);
				thradContainer.add(new BaseMultiRunnable<STLBufferRqSegment, Element>(seg,
						l.stlForThread("loadBuffer", "Thread-" + i)) {
					@Override
					public Element exec(STLBufferRqSegment seg) throws Throwable {
						QuareTec lth = (QuareTec) log();
						try {
							lth.debug("loadBuffer for segment :" + seg.getSegmentInfo());
							return STLMultiIndexQueryHandler.super.loadBuffer(seg, soapAttachments, lth);
						} finally {
							lth.commitCatched();
						}
					}
				});
			}

			thradContainer.waitForAll();

			STLBufferRsp rsp = new STLBufferRsp();
			STLQueryParser parser = new STLQueryParser();
			for (BaseMultiRunnable<?, Element> th : thradContainer) {
				if (th.getError() == null) {
					STLBufferRsp oneRsp = parser.parseBufferRsp(th.getRsp());
					rsp.getErrors().addAll(oneRsp.getErrors());
					for (Iterator<Map.Entry<String, STLBuffer>> it = oneRsp.getBuffers().entrySet().iterator(); it
							.hasNext();) {
						Map.Entry<String, STLBuffer> e = it.next();
						rsp.addBuffer(e.getKey(), e.getValue());
					}
				} else {
					rsp.getErrors().add(STLQueryBuilder.createError(th.getError()));
				}
			}
			rsp.setDurationServer(System.currentTimeMillis() - part.getStart());
			Element e = new STLQueryBuilder().buildBufferRsp(rsp).getDocumentElement();
			l.debug("loadBuffer end");
			return e;
		} finally {
			l.stopActPart();
		}
	}

	/**
	 * Builds the key as the field name, plus "_" and the type when a type is set. A null argument
	 * gives a null key, and a field without a type gives just its name.
	 */
	protected static String createFieldKey(STLDistinct stlDistinct) {
		String createdKey = null;
		if (stlDistinct != null) {
			createdKey = stlDistinct.getField();
			if (stlDistinct.type() != null)
				createdKey += "_" + stlDistinct.type();
		}
		return createdKey;
	}

	protected static String[] getFieldKeyParts(String fieldKey) {
		// The type part follows the last "_", so a field name may hold "_" itself.
		String[] fieldParts = fieldKey.split("_(?=[^_]*$)");
		return fieldParts;
	}

	/**
	 * Returns everything before the last "_", or the whole key if it contains none.
	 */
	protected static String getFieldNameFromKey(String fieldKey) {
		String fieldName = null;
		String[] fieldParts = getFieldKeyParts(fieldKey);
		if (fieldParts != null && fieldParts.length >= 1)
			fieldName = fieldParts[0];
		return fieldName;
	}

	/**
	 * Returns null when the key has no underscore, or when the part after the last underscore is
	 * not an enum constant name, because valueOf then throws and the exception is swallowed.
	 */
	protected static STLDistinct.STLDistinctType getFieldTypeFromKey(String fieldKey) {
		STLDistinct.STLDistinctType fieldType = null;
		String[] fieldParts = getFieldKeyParts(fieldKey);
		if (fieldParts != null && fieldParts.length >= 2) {
			try {
				fieldType = STLDistinct.STLDistinctType.valueOf(fieldParts[1]);
			} catch (Exception e) {
				// unknown type part: leave the type unset
			}
		}
		return fieldType;
	}
}
