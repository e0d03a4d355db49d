/*
 * Exports every log that matches a query on a set of STL indexes into a zip stream, one JSON entry
 * per log named by its ID, with the log's buffers merged in. export lists the segments of the
 * indexes, drops zipped ones, and then runs a paged overview query again and again under one
 * searcher state ID. exportSTL loads the buffers of each returned log, writes the entries, and
 * removes each segment that returned a short page, which is what ends the loop. A finally block
 * invalidates the searchers whether or not the export succeeded, and with continuesExecution the
 * start date moves forward and is written back to the datasource XML.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CP;
import com.lanbelor.config.interfaces.EndpointCfg;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.json.JSONObject;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.resource.endpoint.STLEndpoint;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.query.STLMultiIndexQueryHandler;
import com.lanbelor.translog.query.STLQueryHandler;
import com.lanbelor.translog.query.STLQueryParser;
import com.lanbelor.translog.query.obj.STLBaseRsp;
import com.lanbelor.translog.query.obj.STLBuffer;
import com.lanbelor.translog.query.obj.STLBufferRqSegment;
import com.lanbelor.translog.query.obj.STLBufferRsp;
import com.lanbelor.translog.query.obj.STLDto;
import com.lanbelor.translog.query.obj.STLInvalidateSearcherRq;
import com.lanbelor.translog.query.obj.STLListIndexRq;
import com.lanbelor.translog.query.obj.STLListIndexRsp;
import com.lanbelor.translog.query.obj.STLOverviewRq;
import com.lanbelor.translog.query.obj.STLOverviewRsp;
import com.lanbelor.translog.query.obj.STLOverviewSegment;
import com.lanbelor.translog.query.obj.STLRspError;
import com.lanbelor.translog.query.obj.STLSegmentInfo;
import com.lanbelor.translog.soap.QuareTec;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * this query is used to export a complete query result of the given indexes<br>
 * each log is written together with its buffers as json entry into the given zip stream.
 */
public class ExportSTLQuery extends CP
{
	private static final long serialVersionUID  = 1L;
	
	/**
	 * Page size of each overview query per segment; a segment that returns fewer logs than this is
	 * treated as exhausted.
	 */
	private int   streamSize       			= 100;
	/**
	 * When set, this raw query takes precedence over any idSearch value.
	 */
	private String query					    = null;
	/**
	 * Fallback ID for an IDI: query, used only when the handler has no idSearch attribute.
	 */
	private String idSearch					= null;
	/**
	 * Passed unchanged to the overview request; after a complete export with continuesExecution
	 * on, it is overwritten with the export start time.
	 */
	private String startDate				= null;
	private String endDate					= null;
	/**
	 * Deflate level set on the zip stream before any entry is written; 9 is the strongest
	 * compression.
	 */
	private int compressionLevel			= 9;
	private boolean continuesExecution		= false;
	
	/**
	 * Format of the stored startDate: 17 digits running from the year down to the milliseconds.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		
	/**
	 * startDate and endDate have no default here, unlike the other attributes.
	 */
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		streamSize 		  = getAttrValInt ("streamSize"        , 100);
		query	  		  = getAttrVal    ("query"             , null);
		idSearch	  	  = getAttrVal    ("idSearch"          , null);
		startDate 		  = getAttrVal    ("startDate"                );
		endDate	  		  = getAttrVal    ("endDate"                  );
		compressionLevel  = getAttrValInt ("compressionLevel"  , 9);
		continuesExecution= getAttrValBool("continuesExecution", false);
	}
	
	public void export(Map<String, Object> uniqueLogsExported, String[] indexes, QuareTec stl, CodeObject handler, ZipOutputStream out) throws Exception
	{
		
		stl.startPart(getClass(), "listIndexes");
		stl.info(buildCfgHierarchyInfo()+" => export from indexes :"+SUtil.array2Str(indexes));
		// The same ID is set on the list, overview and invalidate requests, so all of them refer
		// to one searcher state.
		String searcherStateID = UUID.randomUUID().toString();
		
		// loop segments
		STLMultiIndexQueryHandler queryHandler 	= new STLMultiIndexQueryHandler("proxy/stl..", stl);
		STLListIndexRq           lRq         	= new STLListIndexRq((EndpointCfg[])STLEndpoint.toEndpoints(indexes));
		lRq.setSearcherStateID(searcherStateID);
		STLQueryParser        parser	    		= new STLQueryParser();
		// Listing runs before the try, so if it throws, the finally block is never entered and
		// there is nothing to invalidate.
		STLListIndexRsp          lRsp				= parser.parseListRsp(queryHandler.listSegments(lRq));
		// Keeps the full listing, zipped segments included, for invalidation, while the working
		// list below shrinks.
		ArrayList<STLSegmentInfo>  orgSegments		= lRsp.getSegments();
		
		int exported			   = 0;
		// Stays -1 unless the overview stage is reached; it is set just before the first overview
		// query and later becomes the new startDate.
		long lastExportTime        = -1;
		boolean exportDone         = false;
		
		try
		{
			checkError(lRsp, stl, "listIndexes");
			stl.stopActPart();
			stl.info(buildCfgHierarchyInfo()+" => export do have "+lRsp.getSegments().size()+" potential segments to query");
			ArrayList<STLSegmentInfo> segments = new ArrayList<STLSegmentInfo>();
			for (STLSegmentInfo seg : lRsp.getSegments())
			{
				if ("zipped".equals(seg.getSegState())){stl.debug("ignore segment because it is zipped :"+seg.getIndexName()+" ["+seg.getIndexDir()+"]");continue;}
				segments.add(seg);
			}
			// Returning here still runs the finally block, which invalidates the listed segments;
			// exportDone is false, so startDate is not touched.
			if (segments.size()==0){stl.notice("NO segements found to query overview");return;}
			stl.startPart(getClass(), "queryOverview");
			
			lastExportTime = System.currentTimeMillis();
			
			// The handler's idSearch attribute wins over the configured one.
			String usedSearchID = handler.getAttrVal("idSearch", null);
			if (usedSearchID == null){usedSearchID = idSearch;}
			
			stl.info("query :"+query+", IDI:"+usedSearchID+", startDate :"+startDate+", endDate :"+endDate);
			
			// The query is chosen in order: query if set, else IDI: plus the escaped ID, else
			// null. Example: the ID 'a b:1' gives IDI:a\ b\:1.
			STLOverviewRq  oRq 		   = new STLOverviewRq(query!=null?query:(usedSearchID!=null?"IDI:"+prepareStr4Query(usedSearchID):null),startDate, endDate, searcherStateID, false, false, streamSize);
			oRq.setAddPartDurationFields(true);
			oRq.useStoreDate(true);
			oRq.setSearcherStateID(searcherStateID);
			// The loop below stops once exportSTL has removed every segment from this list.
			oRq.setSegments(segments);
			STLOverviewRsp oRsp = parser.parseOverviewRsp(queryHandler.queryOverview(oRq));
			checkError(oRsp, stl, "queryOverview");
			stl.info(buildCfgHierarchyInfo()+" => overview query returned "+ oRsp.getVisitedDocs()+" visited documents");
			stl.stopActPart();
			
			// start to query buffers
			out.setLevel(compressionLevel);
			// Only the first response's visited count is used as the target for the loop.
			int visitDocs = oRsp.getVisitedDocs();
			exported      = exportSTL(oRsp, uniqueLogsExported, searcherStateID, segments, streamSize, stl, out);
			// Queries again while fewer logs than visitDocs have been written and some segment may
			// still hold more. Example: with visitDocs 250, one segment and streamSize 100, three
			// calls return 100, 100 and 50, so exported reaches 250 and the segment is gone.
			while(exported < visitDocs && segments.size() > 0)
			{
				stl.startPart(getClass(), "queryOverview");
				oRsp = parser.parseOverviewRsp(queryHandler.queryOverview(oRq));
				checkError(oRsp, stl, "queryOverview");
				stl.info(buildCfgHierarchyInfo()+" => overview query returned "+ oRsp.getVisitedDocs()+" visited documents");
				stl.stopActPart();
				exported+=exportSTL(oRsp, uniqueLogsExported, searcherStateID, segments, streamSize, stl, out);
			}
			stl.info(buildCfgHierarchyInfo()+" => exported "+exported+" documents");
			// Set only when every page went through; an exception leaves it false, so startDate is
			// not advanced.
			exportDone = true;
		}
		finally
		{
			// invalidate all searchers
			if (orgSegments != null && orgSegments.size() > 0)
			{
				// Reached after success, an early return or an exception, whenever the listing had
				// segments.
				stl.startPart(getClass(), "invalidateSearcher");
				STLInvalidateSearcherRq iRq = new STLInvalidateSearcherRq();
				iRq.setSearcherStateID(searcherStateID);
				iRq.setSegments(orgSegments);
				queryHandler.invalidateSearcher(iRq);
				stl.stopActPart();
				stl.info(buildCfgHierarchyInfo()+" => FINISHED export of '"+exported+"' documents");
				
				// update startDate 
				if (continuesExecution && exportDone)
				{
					// Only after a whole export. Also updates the in-memory startDate, so a later
					// export on this instance continues from here. Only the first ExportSTLQuery
					// element of the datasource file is rewritten; if none exists the file stays
					// unchanged.
					startDate = sdf.format(new Date(lastExportTime));
					stl.info(buildCfgHierarchyInfo()+"store new startDate :"+startDate);
					// getDatasourceInfo serves as the path of the XML file that is read and then
					// rewritten.
					Document doc = new XmlReader().read(new File(getDatasourceInfo()));
					NodeList nl = doc.getDocumentElement().getElementsByTagName("ExportSTLQuery");
					if (nl!= null && nl.getLength() > 0)
					{
						((Element)nl.item(0)).setAttribute("startDate", startDate);
						new XmlSerializer().serialize(doc, new File(getDatasourceInfo()));
					}
				}
			}
		}
	}

	/**
	 * queries buffers for given oRsp and writes one json entry per log into the zip stream
	 * 
	 * @param oRsp
	 * @param searcherStateID
	 * @param segments
	 * @param streamSize
	 * @param stl
	 * @return number of documents of the queried segments
	 * @throws Exception 
	 */
	private int exportSTL(STLOverviewRsp oRsp, Map<String, Object> uniqueLogsExported, String searcherStateID, ArrayList<STLSegmentInfo> segments, int streamSize, QuareTec stl, ZipOutputStream out) throws Exception
	{
		// Segments are handled in response order: an exhausted one is dropped from segments, its
		// count is added, and then each of its logs is written.
		stl.startPart(getClass(), "exportSTL");
		int exported = 0;
		for (int i=0;i < oRsp.getSegments().size();i++)
		{
			STLOverviewSegment seg = oRsp.getSegments().get(i);
			stl.debug("do have "+seg.size()+" logs to export from seg :"+seg.getSegmentInfo().getSegName()+" ["+seg.getSegmentInfo().getIndexDir()+"]");
			
			// segment has not been filled completely? remove from checkgroup
			if (seg.size() < streamSize)
			{
				// Example: with streamSize 100, a segment returning 100, 100 and then 50 logs is
				// dropped after the third page. Matching is by index directory and segment name.
				stl.debug("remove segment '"+seg.getSegmentInfo().getIndexDir()+"/"+seg.getSegmentInfo().getSegName()+"' for further queries because return size < streamSize");
				for (int j=0;j < segments.size();j++)
				{
					STLSegmentInfo toRm = segments.get(j);
					if (toRm.getIndexDir().equals(seg.getSegmentInfo().getIndexDir()) && toRm.getSegName().equals(seg.getSegmentInfo().getSegName())){segments.remove(j);break;}
				}
			}
			// Counts every log in the page, including those whose buffers failed to load or whose
			// zip entry was a duplicate.
			exported+=seg.size();
			
			stl.info(buildCfgHierarchyInfo()+" => start to export buffers for "+seg.size()+" documents of segment :"+seg.getSegmentInfo().getSegName());
			// query BufferRq 
			STLQueryParser     parser       = new STLQueryParser();
			// A handler is built per segment from the segment's index URL, to load that segment's
			// buffers.
			STLQueryHandler    queryhandler = new STLQueryHandler(seg.getSegmentInfo().getIndexUrl());
			int cnt         = 0;
			Iterator<STLDto> docit = seg.iterator();
			while(docit.hasNext())
			{
				cnt++;
				STLDto dto = docit.next();
				// replace all buffers and write pair of unique-entry/buffers					
				JSONObject json = toJSON(dto);
				// A log with no buffer references is still written, with only its tags.
				String bufferRef[]  = dto.getMultiTag(STLTag.TAG_BufferRef.key());
				if (bufferRef != null)
				{
					try
					{
						List<SoapAttachment> attachments = new ArrayList<>();
						// loadBuffer fills attachments; each one is read fully as UTF-8 text,
						// keyed by its content ID and handed to parseBufferRsp with the response
						// element.
						Element e = queryhandler.loadBuffer(new STLBufferRqSegment(seg.getSegmentInfo(), bufferRef), attachments, stl);
						Map<String, String> attached = new HashMap<>();
						for (SoapAttachment a : attachments)
							attached.put(a.contentId(), new String(a.dataHandler().getInputStream().readAllBytes(), "UTF-8"));
						STLBufferRsp bufferRsp = parser.parseBufferRsp(e, attached);
						Iterator<String> it = bufferRsp.getBuffers().keySet().iterator();
						while(it.hasNext())
						{
							String key   = it.next();
							STLBuffer b  = bufferRsp.getBuffers().get(key);
							JSONObject buffer = new JSONObject();
							buffer.put("buffer", b.getBuffer());
							// Only the first metadata value of each buffer is kept.
							buffer.put("metadata", b.getMetadata()[0]);
							// Each buffer is stored under its key, replacing any tag of the same
							// name that toJSON put there.
							json.put(key, buffer);
						}
						// Progress is logged at every multiple of streamSize, for example at logs
						// 100 and 200 when streamSize is 100.
						if (cnt % streamSize == 0){stl.info(buildCfgHierarchyInfo()+" => exported "+cnt+" documents of segment :"+seg.getSegmentInfo().getSegName());}
					}
					catch(Throwable t)
					{
						// A failure to load one log's buffers is only logged, and the log is still
						// written without them.
						stl.notice("unable to export STL :"+t.getMessage());
						stl.error(t);
					}
				}
				else
				{
					stl.debug("buffers are null");
				}
				String id = dto.get(STLTag.TAG_ID.key());
				try
				{
					// The entry name is the log ID; ZipOutputStream rejects a second entry of the
					// same name with a ZipException whose message contains 'duplicate entry'.
					out.putNextEntry(new ZipEntry(id));
					System.out.println(json.toString(3));
					out.write(json.toString(0).getBytes());
					out.closeEntry();
				}
				catch(ZipException e)
				{
					// Duplicate entries are skipped, so a log found twice is written once; any
					// other zip error propagates.
					if (e.getMessage().indexOf("duplicate entry") == -1){throw e;}
					stl.notice("ignore duplicate zip entry :"+id);
				}
			}
			stl.info(buildCfgHierarchyInfo()+" => finihsed export of "+cnt+" documents of segment :/"+seg.getSegmentInfo().getSegName());
		}
		stl.stopActPart();
		return exported;		
	}

	/**
	 * Throws on the first listed error, so only that error appears in the message; a response
	 * without errors passes.
	 */
	protected void checkError(STLBaseRsp rsp, STL stl, String action) throws Exception
	{
		if(rsp.hasError())
		{
			for(STLRspError e  : rsp.getErrors())
			{
				throw new Exception(action+"failed because of ERROR => "+e.getCode()+", ctx :"+e.getContext()+", level :"+e.getSeverity()+", location :"+e.getLocation()+", stack :"+e.getStacktrace());
			}
		}
	}
	
	
	/**
	 * Backslash-escapes spaces and the characters : . ' / [ ] ? ^ - in the ID. Example: x-1.2
	 * becomes x\-1\.2.
	 */
	private String prepareStr4Query(String s)
	{
		s = s.replaceAll(" "  , "\\\\ ");
		s = s.replaceAll(":"  , "\\\\:");
		s = s.replaceAll("\\.", "\\\\.");
		s = s.replaceAll("'"  , "\\\\'");
		s = s.replaceAll("\\/", "\\\\/");
		s = s.replaceAll("\\[", "\\\\[");
		s = s.replaceAll("\\]", "\\\\]");
		s = s.replaceAll("\\?", "\\\\?");
		s = s.replaceAll("\\^", "\\\\^");
		s = s.replaceAll("-"  , "\\\\-");
		
		return s;
	}

	/**
	 * Single-value tags are copied first and multi-value tags second, as arrays, so a multi tag
	 * with the same key replaces the single value.
	 */
	public JSONObject toJSON(STLDto dto) throws Exception
	{
		JSONObject json = new JSONObject();
		Iterator<String> it = dto.keySet().iterator();
        while(it.hasNext())
        {
            String key   = it.next();
            json.put(key, dto.get(key));
        }
		
		if (dto.getMultiTags() != null)
		{
	        it = dto.getMultiTags().keySet().iterator();
	        while(it.hasNext())
	        {
	            String   key    = it.next();
	            String[] values = dto.getMultiTags().get(key);
	            json.put(key, values);
	        }
		}
		return json;
	}
}
