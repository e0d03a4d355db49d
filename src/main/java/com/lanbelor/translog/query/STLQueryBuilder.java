/*
 * Turns query request objects into XML DOM request documents, and query response objects into XML
 * response documents, all in the "com:spirit:stl" namespace. Most request builders go through
 * createBaseRq. It puts the shared attributes on an STLQueryRq root and appends one segment
 * element per selected segment through addIndexSegment. The per-query response builders start from
 * createRspDoc and hang one child, named after the query type, under the STLQueryRsp root. They
 * then attach errors with addErrors, add the results and finish with a duration attribute. One
 * DocumentBuilderFactory is shared by all methods, and each call takes a new DocumentBuilder from
 * it, so every returned Document is separate.
 */
package com.lanbelor.translog.query;

import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.sfsbuffer.SBaseUtil;
import com.lanbelor.sfsbuffer.SDataFileStoreRq;
import com.lanbelor.translog.query.obj.STLBaseRq;
import com.lanbelor.translog.query.obj.STLBaseRsp;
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
import com.lanbelor.translog.query.obj.STLInvalidateSearcherRq;
import com.lanbelor.translog.query.obj.STLInvalidateSearcherRsp;
import com.lanbelor.translog.query.obj.STLListIndexRq;
import com.lanbelor.translog.query.obj.STLListIndexRsp;
import com.lanbelor.translog.query.obj.STLOverviewRq;
import com.lanbelor.translog.query.obj.STLOverviewRsp;
import com.lanbelor.translog.query.obj.STLOverviewSegment;
import com.lanbelor.translog.query.obj.STLRspError;
import com.lanbelor.translog.query.obj.STLSegmentInfo;
import com.lanbelor.translog.query.obj.STLStatRq;
import com.lanbelor.translog.query.obj.STLStatRsp;
import com.lanbelor.translog.query.obj.STLStatSegment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class STLQueryBuilder {

	/**
	 * Shared by every build method of this instance. Each method asks it for a new DocumentBuilder
	 * rather than reusing one.
	 */
	private DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();

	/**
	 * Builds its root directly instead of through createBaseRq. It therefore writes only Type,
	 * searcherStateID and the segment children, and does no searcherStateID check.
	 */
	public Document buildInvalidateSearcherRq(STLInvalidateSearcherRq rq)
			throws Exception {
		// createDocument creates the namespaced STLQueryRq root, and getDocumentElement hands back
		// that root for attributes to be added.
		Element rqElem = document_factory.newDocumentBuilder().
				getDOMImplementation().createDocument("com:spirit:stl", "STLQueryRq",
						null).getDocumentElement();

		rqElem.setAttribute("Type", rq.getQueryType());
		rqElem.setAttribute("searcherStateID", rq.getSearcherStateID());
		addIndexesAndSegments(rq.getSegments(), rqElem);
		return rqElem.getOwnerDocument();
	}
	
	public Document buildBufferRq(STLBufferRq rq) throws Exception {
		Element rqElem = document_factory.newDocumentBuilder().
				getDOMImplementation().createDocument("com:spirit:stl", "STLQueryRq",
						null).getDocumentElement();
		
		// The type is fixed here instead of being taken from the request object.
		rqElem.setAttribute("Type", "loadbuffer");
		// STLBufferRq is iterated directly, one STLBufferRqSegment at a time. addIndexSegment has
		// already appended each segment element to the root, so only bufferIDs, joined by
		// SUtil.array2Str, has to be added.
		for(STLBufferRqSegment seg: rq) {
			Element elem = addIndexSegment(seg.getSegmentInfo(), rqElem);
			elem.setAttribute("bufferIDs", SUtil.array2Str(seg.getBufferIDs()));
		}
		return rqElem.getOwnerDocument();
	}
	
	public Document buildBufferRsp(STLBufferRsp rsp) throws Exception {
		// The duration is server time plus local build time: 120 ms on the server plus 5 ms here gives "125".
		long start = System.currentTimeMillis();
		// Local timing starts before the document is created, so the cost of createRspDoc counts
		// toward the reported duration.
		Document queryRsp = createRspDoc(); 
		
		Element queryType = queryRsp.createElementNS("com:spirit:stl", "loadbuffer");
		addErrors(rsp, queryType);
		queryRsp.getDocumentElement().appendChild(queryType);
		
		// One buffer element is written per map entry, in the map's iteration order. The key
		// becomes id, and the metadata becomes a string produced by
		// SDataFileStoreRq.metadataToString.
		Iterator<Map.Entry<String, STLBuffer>> it = rsp.getBuffers().entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, STLBuffer> e = it.next();
			Element buffer = queryRsp.createElementNS("com:spirit:stl", "buffer");
			buffer.setAttribute("id", e.getKey());
			buffer.setAttribute("metadata", SDataFileStoreRq.metadataToString(e.getValue().getMetadata()));
			queryType.appendChild(buffer);
		}
		
		queryType.setAttribute("duration", ""+(rsp.getDurationServer()+System.currentTimeMillis()-start));
		return queryRsp;
	}
	
	/**
	 * Carries only errors and duration; an invalidate response has no payload elements.
	 */
	public Document buildInvalidateSearcherRsp(STLInvalidateSearcherRsp rsp)
			throws Exception {
		long start = System.currentTimeMillis();
		Document queryRsp = createRspDoc();

		Element queryType = queryRsp.createElementNS("com:spirit:stl",
				"invalidateSearcher");
		addErrors(rsp, queryType);
		queryRsp.getDocumentElement().appendChild(queryType);

		queryType.setAttribute("duration", ""+(rsp.getDurationServer()+System.currentTimeMillis()-start));
		return queryRsp;
	}

	
	/**
	 * Unlike the distinct, stat and overview builders, this one adds no segment-count check of its
	 * own beyond what createBaseRq does.
	 */
	public Document buildListRq(STLListIndexRq rq) throws Exception {
		return createBaseRq(rq).getOwnerDocument();
	}

	public Document buildListRsp(STLListIndexRsp rsp) throws Exception {
		long start = System.currentTimeMillis();
		Document queryRsp = createRspDoc(); 
		Element queryType = queryRsp.createElementNS("com:spirit:stl", "list");
		addErrors(rsp, queryType);
		queryRsp.getDocumentElement().appendChild(queryType);

		// Each returned segment info becomes a segment element directly under the list element.
		for(STLSegmentInfo seg: rsp.getSegments())
			addIndexSegment(seg, queryType);
		
		queryType.setAttribute("duration", ""+(rsp.getDurationServer()+System.currentTimeMillis()-start));
		return queryRsp;
	}
	
	public Document buildDistinctRq(STLDistinctRq rq) throws Exception {
		// createBaseRq runs before the field checks, so a missing searcherStateID is reported
		// before a missing field list.
		Element element = createBaseRq(rq);
		if(rq.getFields() == null || rq.getFields().length == 0)
			throw new Exception("Distinct query request needs at least one field");
		// The segment check runs after createBaseRq has already written the segment elements. An
		// empty selection still throws, so no document is returned.
		if(rq.getSegments().size() == 0)
			throw new Exception("Distinct query needs at least one segment selected");
		
		element.setAttribute("fields", SUtil.array2Str(rq.getFields()));
		return element.getOwnerDocument();
	}
	
	public Document buildStatRq(STLStatRq rq) throws Exception {
		Element element = createBaseRq(rq);
		if(rq.getFields() == null || rq.getFields().length == 0)
			throw new Exception("Statistic query request needs at least one field");
		if(rq.getSegments().size() == 0)
			throw new Exception("Statistic query needs at least one segment selected");
		
		element.setAttribute("fields", SUtil.array2Str(rq.getFields()));
		return element.getOwnerDocument();
	}
	
	/**
	 * An overload taking a statistic request. Its checks and fields attribute match buildStatRq,
	 * with distinct-worded messages. The Type attribute still comes from rq.getQueryType().
	 */
	public Document buildDistinctRq(STLStatRq rq) throws Exception {
		Element element = createBaseRq(rq);
		if(rq.getFields() == null || rq.getFields().length == 0)
			throw new Exception("Distinct query request needs at least one field");
		if(rq.getSegments().size() == 0)
			throw new Exception("Distinct query needs at least one segment selected");
		
		element.setAttribute("fields", SUtil.array2Str(rq.getFields()));
		return element.getOwnerDocument();
	}
	
	public Document buildDistinctRsp(STLDistinctRsp rsp) throws Exception {
		long start = System.currentTimeMillis();
		Document queryRsp = createRspDoc(); 
		Element queryType = queryRsp.createElementNS("com:spirit:stl", "distinct");
		addErrors(rsp, queryType);
		queryRsp.getDocumentElement().appendChild(queryType);
		
		// Each distinct field becomes a field element carrying name and type. Its items are nested
		// inside it, each with value and count as strings.
		for(STLDistinct field: rsp.getFields()) {
			Element fieldE = queryType.getOwnerDocument().createElementNS("com:spirit:stl", "field");
			fieldE.setAttribute("name", field.getField());
			fieldE.setAttribute("type", ""+field.type());
			queryType.appendChild(fieldE);
			for(STLDistinctItem item: field.getItems()) {
				Element itemE = queryType.getOwnerDocument().createElementNS("com:spirit:stl", "item");
				fieldE.appendChild(itemE);
				itemE.setAttribute("value", item.getValue());
				itemE.setAttribute("count", ""+item.getCount());
			}
		}
		
		queryType.setAttribute("visitedDocCount", ""+rsp.getVisitedDocs());
		queryType.setAttribute("duration", ""+(rsp.getDurationServer()+System.currentTimeMillis()-start));
		return queryRsp;
	}

	public Document buildStatRsp(STLStatRsp rsp) throws Exception {
		long start = System.currentTimeMillis();
		Document queryRsp = createRspDoc(); 
		Element queryType = queryRsp.createElementNS("com:spirit:stl", "stat");
		// The stat element is attached before addErrors runs. Errors still land inside it because
		// they are appended to queryType itself.
		queryRsp.getDocumentElement().appendChild(queryType);
		addErrors(rsp, queryType);
		
		for(STLStatSegment sq: rsp.getSegments()) {
			// The segment element is appended to the stat element, and the histogram fields are
			// nested under that segment rather than directly under stat.
			Element segment = addIndexSegment(sq.getSegment(), queryType, true);
			
			for(STLHisto field: sq.getFields()) {
				Element fieldE = queryType.getOwnerDocument().createElementNS("com:spirit:stl", "field");
				fieldE.setAttribute("name", field.getField());
				segment.appendChild(fieldE);
				for(STLHistoItem item: field.getItems()) {
					Element itemE = queryType.getOwnerDocument().createElementNS("com:spirit:stl", "item");
					fieldE.appendChild(itemE);
					itemE.setAttribute("value", ""+item.getValue());
					itemE.setAttribute("count", ""+item.getCount());
					itemE.setAttribute("percentile", ""+item.getPercentile());
					// A negative value means the attribute is absent. For example, -1.0 writes
					// nothing and 0.95 writes "0.95".
					if(item.getPercentileLevelIteratedTo()>=0.0)
						itemE.setAttribute("percentileLevelIteratedTo", ""+item.getPercentileLevelIteratedTo());
				}
			}
		}
		
		queryType.setAttribute("visitedDocCount", ""+rsp.getVisitedDocs());
		queryType.setAttribute("duration", ""+(rsp.getDurationServer()+System.currentTimeMillis()-start));
		return queryRsp;
	}

	public Document buildOverviewRq(STLOverviewRq rq) throws Exception {
		Element element = createBaseRq(rq);
		if(rq.getSegments().size() == 0)
			throw new Exception("Overview query needs at least one segment selected");
		// Fields are optional for an overview, unlike distinct and stat. When they are null the
		// fields attribute is simply omitted.
		if(rq.getFields() != null)
			element.setAttribute("fields", SUtil.array2Str(rq.getFields()));
		element.setAttribute("resetPage", ""+rq.isResetPage());
		return element.getOwnerDocument();
	}
	
	public Document buildOverviewRsp(STLOverviewRsp rsp) throws Exception {
		long start = System.currentTimeMillis();
		Document queryRsp = createRspDoc(); 
		
		Element queryType = queryRsp.createElementNS("com:spirit:stl", "overview");
		addErrors(rsp, queryType);
		queryRsp.getDocumentElement().appendChild(queryType);

		for(STLOverviewSegment seg: rsp.getSegments()) {
			Element segment = addIndexSegment(seg.getSegmentInfo(), queryType);
			// addIndexSegment has already appended the segment. By DOM rules, appending a node
			// that is already a child removes it and reinserts it at the end, so the segment still
			// appears once.
			queryType.appendChild(segment);
			
			for(STLDto dto: seg) {
				Element item = queryType.getOwnerDocument().createElementNS("com:spirit:stl", "item");
				// Each STLDto entry with a non-null value becomes a child element named after its
				// key, with the value as text. Keys must be valid XML names, otherwise
				// createElementNS throws a DOMException.
				Iterator<Map.Entry<String, String>> it = dto.entrySet().iterator();
				segment.appendChild(item);
				
				while(it.hasNext()) {
					Map.Entry<String, String> e = it.next();
					if(e.getValue()!=null) {
						Element field = queryType.getOwnerDocument().createElementNS("com:spirit:stl", e.getKey());
						field.setTextContent(e.getValue());
						item.appendChild(field);
					}
				}
				
				// Each multi-tag entry becomes an element named after its key, holding one value
				// child per array entry. For example, "tag" with ["a","b"] gives tag containing
				// value "a" and value "b". An empty array builds the element but never attaches
				// it, so nothing appears.
				if(dto.getMultiTags()!=null) {
					Iterator<Map.Entry<String, String[]>> itm = dto.getMultiTags().entrySet().iterator();
					while(itm.hasNext()) {
						Map.Entry<String, String[]> e = itm.next();
						if(e.getValue()!=null) {
							Element field = queryType.getOwnerDocument().createElementNS("com:spirit:stl", e.getKey());
							if(e.getValue().length > 0)
								item.appendChild(field);
							for(int i=0; i < e.getValue().length; i++) {
								Element value = queryType.getOwnerDocument().createElementNS("com:spirit:stl", "value");
								field.appendChild(value);
								value.setTextContent(e.getValue()[i]);
							}
						}
					}
				}
			}
		}
		
		// visitedDocCount and duration are set after all children are built, so duration covers
		// the whole assembly.
		queryType.setAttribute("visitedDocCount", ""+rsp.getVisitedDocs());
		queryType.setAttribute("duration", ""+(rsp.getDurationServer()+System.currentTimeMillis()-start));
		return queryRsp;
	}

	/**
	 * The error goes directly under the root. There is no query-type child and no duration.
	 */
	public Document buildErrorRsp(Throwable e, String rqUrl) throws Exception {
		Document queryRsp = createRspDoc(); 
		addError(queryRsp.getDocumentElement(), e, rqUrl);
		return queryRsp;
	}
	
	private Element createBaseRq(STLBaseRq rq) throws Exception {
		// Rejects a null or empty searcherStateID before any document is created.
		if(rq.getSearcherStateID() == null || rq.getSearcherStateID().length() == 0)
			throw new Exception("You need to provide a unique searcherStateID");
		
		Element rqElem = document_factory.newDocumentBuilder().
				getDOMImplementation().createDocument("com:spirit:stl", "STLQueryRq",
						null).getDocumentElement();
		
		rqElem.setAttribute("Type", rq.getQueryType());
		// Always written. By contrast, statement, startDate and endDate appear only when non-null,
		// and forwardEndpointDisplayName only when non-empty.
		rqElem.setAttribute("maxSegmentResults", ""+rq.getMaxResults());
		if(rq.getQuery() != null)
			rqElem.setAttribute("statement", rq.getQuery());
		if(rq.getStartDate() != null)
			rqElem.setAttribute("startDate", rq.getStartDate());
		if(rq.getEndDate() != null)
			rqElem.setAttribute("endDate", rq.getEndDate());
		rqElem.setAttribute("refreshSearcher", ""+rq.isRefreshSearcher());
		rqElem.setAttribute("searcherStateID", rq.getSearcherStateID());
		if (rq.getForwardEndpointDisplayName() != null && !rq.getForwardEndpointDisplayName().isEmpty()) {
			rqElem.setAttribute("forwardEndpointDisplayName", rq.getForwardEndpointDisplayName());
		}
		addIndexesAndSegments(rq.getSegments(), rqElem);
		// Returns the root element; callers reach the Document through getOwnerDocument.
		return rqElem;
	}
	
	/**
	 * Segment elements are appended in list order.
	 */
	private void addIndexesAndSegments(ArrayList<STLSegmentInfo> segments, Element rq) {
		for(STLSegmentInfo s: segments)
			addIndexSegment(s, rq);		
	}
	
	/**
	 * This overload always appends the new segment to the parent.
	 */
	private Element addIndexSegment(STLSegmentInfo s, Element rq) {
		return addIndexSegment(s, rq, true);
	}
	
	private Element addIndexSegment(STLSegmentInfo s, Element rq, boolean addSementToRq) {
		// The element is created, and appended when requested, before the null check. A null
		// segment info therefore still yields an empty segment element.
		Element segment = rq.getOwnerDocument().createElementNS("com:spirit:stl", "segment");
		if(addSementToRq)
			rq.appendChild(segment);
		if(s==null)
			return segment;
		// Each attribute is written only when its value is non-null, so absent values leave no
		// attribute rather than an empty one.
		if(s.getIndexDir()!=null)
			segment.setAttribute("dir", s.getIndexDir());
		if(s.getIndexUrl()!=null)
			segment.setAttribute("url", s.getIndexUrl());
		if(s.getIndexName()!=null)
			segment.setAttribute("index", s.getIndexName());
		if(s.getSegName()!=null)
			segment.setAttribute("name", s.getSegName());
		if(s.getSegState()!=null)
			segment.setAttribute("state", s.getSegState());
		if(s.getSegCreaTime()!=null)
			segment.setAttribute("creaTime", s.getSegCreaTime());
		if(s.getSegStartTime()!=null)
			segment.setAttribute("startTime", s.getSegStartTime());
		if(s.getSegEndTime()!=null)
			segment.setAttribute("endTime", s.getSegEndTime());
		return segment;
	}

	
	/******************************************
	 * Helper
	 */

	protected Document createRspDoc() throws Exception {
		// The root is named STLQueryRsp, in the same namespace as the requests.
		Document doc = document_factory.newDocumentBuilder().
			getDOMImplementation().createDocument("com:spirit:stl", "STLQueryRsp",
				null);
		doc.isDefaultNamespace("com:spirit:stl");
		return doc;
	}

	/**
	 * One Error element is added per response error, with four attributes and the stack trace as
	 * its text content.
	 */
	protected void addErrors(STLBaseRsp rsp, Element rspElem) {
		for(STLRspError e: rsp.getErrors()) {
			Element error = rspElem.getOwnerDocument().createElementNS("com:spirit:stl", "Error");
			error.setAttribute("severity", e.getSeverity());
			error.setAttribute("code", e.getCode());
			error.setAttribute("location", e.getLocation());
			error.setAttribute("context", e.getContext());
			error.setTextContent(e.getStacktrace());
			rspElem.appendChild(error);
		}
	}

	protected void addError(Element rspElem, Throwable e, String rqUrl) {
		// Defaults the severity to "ERROR".
		addError(rspElem, e, "ERROR", rqUrl);
	}
	
	protected void addError(Element rspElem, Throwable e, String severity, String rqUrl) {
		Element error = rspElem.getOwnerDocument().createElementNS("com:spirit:stl", "Error");
		error.setAttribute("severity", severity);
		// The message fills code. Context joins the class name and the message: an
		// IllegalStateException with message "x" gives "java.lang.IllegalStateException:x".
		error.setAttribute("code", e.getMessage());
		error.setAttribute("location", rqUrl);
		error.setAttribute("context", e.getClass().getName()+":"+e.getMessage());
		error.setTextContent(SBaseUtil.stacktraceToString(e));
		rspElem.appendChild(error);
	}
	
	/**
	 * Unlike addError, which writes DOM nodes directly, this returns an STLRspError object that
	 * addErrors can later render into a response.
	 */
	public static STLRspError createError(Throwable th) 
	{
		return new STLRspError("", "error",  th.getMessage(), th.getMessage(),  SBaseUtil.stacktraceToString(th));
	}
}
