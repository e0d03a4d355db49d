/*
 * Round-trips query requests and responses through STLQueryBuilder to DOM and back through
 * STLQueryParser, checking that each field survives. seg builds the STLSegmentInfo used
 * throughout, with index dir "/data/" plus the index name. The list test also checks grouping with
 * splitIndexes, date sorting and the error flag in toString.
 */
package com.lanbelor.translog.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.translog.query.obj.STLBuffer;
import com.lanbelor.translog.query.obj.STLBufferRq;
import com.lanbelor.translog.query.obj.STLBufferRqSegment;
import com.lanbelor.translog.query.obj.STLBufferRsp;
import com.lanbelor.translog.query.obj.STLDistinct;
import com.lanbelor.translog.query.obj.STLDistinctItem;
import com.lanbelor.translog.query.obj.STLDistinctRq;
import com.lanbelor.translog.query.obj.STLDistinctRsp;
import com.lanbelor.translog.query.obj.STLDto;
import com.lanbelor.translog.query.obj.STLHisto;
import com.lanbelor.translog.query.obj.STLHistoItem;
import com.lanbelor.translog.query.obj.STLIndexSplit;
import com.lanbelor.translog.query.obj.STLListIndexRsp;
import com.lanbelor.translog.query.obj.STLOverviewRq;
import com.lanbelor.translog.query.obj.STLOverviewRsp;
import com.lanbelor.translog.query.obj.STLOverviewSegment;
import com.lanbelor.translog.query.obj.STLSegmentInfo;
import com.lanbelor.translog.query.obj.STLStatRq;
import com.lanbelor.translog.query.obj.STLStatRsp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class STLQueryBuilderParserTest {

	private final STLQueryBuilder builder = new STLQueryBuilder();
	private final STLQueryParser parser = new STLQueryParser();

	private static STLSegmentInfo seg(String index, String name) {
		// The index dir is "/data/" plus index, e.g. "b" gives "/data/b", which is checked after
		// the buffer request round trip.
		return new STLSegmentInfo("/data/" + index, index, "http://localhost:1/stl", "1", "2", "3", name, "readOnly");
	}

	@Test
	public void requestsGoThereAndBack() throws Exception {
		// The values read back below are the query "ACT:x", end date "2027", searcher state
		// "state-1", both flags true, 50 results and the fields ID and ACT.
		STLOverviewRq ov = new STLOverviewRq(seg("a", "20260101000000"), "ACT:x", "2026", "2027", "state-1", true, true, 50, "ID", "ACT");
		STLOverviewRq ovBack = parser.parseOverviewRq(builder.buildOverviewRq(ov).getDocumentElement());
		assertEquals("ACT:x", ovBack.getQuery());
		assertEquals("2027", ovBack.getEndDate());
		assertEquals("state-1", ovBack.getSearcherStateID());
		assertEquals(50, ovBack.getMaxResults());
		assertTrue(ovBack.isRefreshSearcher() && ovBack.isResetPage());
		assertArrayEquals(new String[] { "ID", "ACT" }, ovBack.getFields());
		assertEquals("20260101000000", ovBack.getSegments().get(0).getSegName());
		assertEquals("http://localhost:1/stl", ovBack.getSegments().get(0).getIndexUrl());

		// The null query and dates still build, and the field order comes back as given.
		STLDistinctRq di = new STLDistinctRq(seg("a", "s"), null, null, null, "state-2", false, 10, "DUR", "LVN");
		assertArrayEquals(new String[] { "DUR", "LVN" }, parser.parseDistinctRq(builder.buildDistinctRq(di).getDocumentElement()).getFields());
		STLStatRq st = new STLStatRq(seg("a", "s"), null, null, null, "state-3", false, 10, "p1");
		// The stat request comes back with query type "stat".
		assertEquals("stat", parser.parseStatRq(builder.buildStatRq(st).getDocumentElement()).getQueryType());

		STLBufferRq bu = new STLBufferRq(new STLBufferRqSegment(seg("b", "s2"), "f1_0", "f1_99"));
		STLBufferRq buBack = parser.parseBufferRq(builder.buildBufferRq(bu).getDocumentElement());
		assertArrayEquals(new String[] { "f1_0", "f1_99" }, buBack.get(0).getBufferIDs());
		assertEquals("/data/b", buBack.get(0).getSegmentInfo().getIndexDir());
	}

	@Test
	public void responsesGoThereAndBack() throws Exception {
		STLDistinctRsp di = new STLDistinctRsp();
		// The duration field sets its type explicitly; ACT uses the one-argument constructor and
		// comes back with a null type.
		STLDistinct dur = new STLDistinct(STLDistinct.STLDistinctType.duration, "DUR");
		dur.getItems().add(new STLDistinctItem("MIN", 3));
		STLDistinct act = new STLDistinct("ACT");
		act.getItems().add(new STLDistinctItem("a", 2));
		di.getFields().add(dur);
		di.getFields().add(act);
		di.setVisitedDocs(7);
		STLDistinctRsp diBack = parser.parseDistinctRsp(builder.buildDistinctRsp(di).getDocumentElement());
		assertEquals(7, diBack.getVisitedDocs());
		assertEquals(STLDistinct.STLDistinctType.duration, diBack.getFields().get(0).type());
		assertNull(diBack.getFields().get(1).type());
		assertEquals(3, diBack.getFields().get(0).getItems().get(0).getCount());
		assertEquals("a", diBack.getFields().get(1).getItems().get(0).getValue());

		STLStatRsp st = new STLStatRsp();
		STLHisto h = new STLHisto("p1");
		h.getItems().add(new STLHistoItem(12.5, 4, 0.5, 2));
		// add returns the entry for that segment, and the histogram goes into its field list.
		st.add(seg("a", "s")).getFields().add(h);
		STLHisto hBack = parser.parseStatRsp(builder.buildStatRsp(st).getDocumentElement()).getSegments().get(0).getFields().get(0);
		assertEquals("p1", hBack.getField());
		// A delta of 0 demands the exact 12.5 after the round trip.
		assertEquals(12.5, hBack.getItems().get(0).getValue(), 0);
		assertEquals(4, hBack.getItems().get(0).getCount());

		STLOverviewRsp ov = new STLOverviewRsp();
		STLOverviewSegment os = new STLOverviewSegment(seg("a", "s"));
		STLDto dto = new STLDto();
		dto.addStringTag("ID", "x1");
		dto.addMultiTag("BUF", new String[] { "r1", "r2" });
		os.add(dto);
		ov.getSegments().add(os);
		STLDto dtoBack = parser.parseOverviewRsp(builder.buildOverviewRsp(ov).getDocumentElement()).getSegments().get(0).get(0);
		assertEquals("x1", dtoBack.getStringTag("ID"));
		assertArrayEquals(new String[] { "r1", "r2" }, dtoBack.getMultiTag("BUF"));

		STLBufferRsp bu = new STLBufferRsp();
		bu.addBuffer("f_0", new STLBuffer("", new String[] { "a", "rq", "Text" }, "f_0"));
		bu.addBuffer("f_9", new STLBuffer("", new String[] { "b" }, "f_9"));
		bu.getErrors().add(STLQueryBuilder.createError(new IllegalStateException("segment gone")));
		// Buffer bodies are not in the XML: parseBufferRsp takes them from the map by id, so f_0
		// gets "the buffer" and f_9, missing from the map, gets MSG_NO_BUFFER_FOUND.
		STLBufferRsp buBack = parser.parseBufferRsp(builder.buildBufferRsp(bu).getDocumentElement(), Map.of("f_0", "the buffer"));
		assertEquals("the buffer", buBack.getBuffers().get("f_0").getBuffer());
		// The three metadata parts come back joined by "|*|" into one string.
		assertArrayEquals(new String[] { "a|*|rq|*|Text" }, buBack.getBuffers().get("f_0").getMetadata());
		assertEquals(STLQueryParser.MSG_NO_BUFFER_FOUND, buBack.getBuffers().get("f_9").getBuffer());
		assertEquals("segment gone", buBack.getErrors().get(0).getCode());
		// createError takes the exception message as code and keeps the stack trace text.
		assertTrue(buBack.getErrors().get(0).getStacktrace().startsWith("java.lang.IllegalStateException: segment gone"));

		List<com.lanbelor.translog.query.obj.STLRspError> errors = parser
				.parseErrorsRsp(builder.buildErrorRsp(new Exception("no segment"), "http://localhost:1/stl").getDocumentElement());
		assertEquals("ERROR", errors.get(0).getSeverity());
		// The error response carries severity ERROR and a context of class name, colon and
		// message.
		assertEquals("java.lang.Exception:no segment", errors.get(0).getContext());
	}

	@Test
	public void listResponseGroupsAndSortsItsSegments() throws Exception {
		STLListIndexRsp rsp = new STLListIndexRsp();
		rsp.getSegments().add(seg("a", "20260101000000"));
		rsp.getSegments().add(seg("b", "20260301000000"));
		rsp.getSegments().add(seg("a", "20260201000000"));
		STLListIndexRsp back = parser.parseListRsp(builder.buildListRsp(rsp).getDocumentElement());
		assertEquals(3, back.getSegments().size());

		ArrayList<STLIndexSplit> splits = back.splitIndexes("name,date");
		// Split by "name,date", index b comes first, and a's split holds both of its segments as
		// children and segment infos.
		assertEquals(List.of("b", "a"), List.of(splits.get(0).getSplitName(), splits.get(1).getSplitName()));
		assertEquals(2, splits.get(1).getChilds().size());
		assertEquals(2, splits.get(1).getSegInfos().size());

		// With true, the newest segment name comes first and the oldest last.
		back.sort("date", true);
		assertEquals("20260301000000", back.getSegments().get(0).getSegName());
		assertEquals("20260101000000", back.getSegments().get(2).getSegName());
		// no error list counts as success
		back.setErrors(null);
		// A null error list counts as success: toString reports "hasError: false(0)".
		assertTrue(back.toString().contains("hasError: false(0)"));
	}
}
