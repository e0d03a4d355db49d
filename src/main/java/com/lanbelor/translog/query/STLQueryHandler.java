/*
 * Answers translog query requests for a single log segment: buffer loading, searcher invalidation,
 * segment listing, distinct-value counts, paged overviews and percentile statistics. Each method
 * returns a DOM Element built by STLQueryBuilder. When a segment's index URL is set and differs
 * from this handler's rqUrl, the request goes to that host through QuareTecQueryClient, or through
 * forwardSoapRq for listings. Otherwise it is answered from the local Lucene index. Local searches
 * share getIndexSearcher, which checks the segment folder, parses the query, builds an optional
 * date filter and fetches a cached searcher keyed by segment name and searcher state ID. Overview
 * paging state lives on that searcher, and most failures come back as error response elements
 * built with this host's URL.
 */
package com.lanbelor.translog.query;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.sfsbuffer.SDataFileAccess;
import com.lanbelor.sfsbuffer.SDataFilePointer;
import com.lanbelor.sfsbuffer.SDataFileReadRsp;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLPart;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.log.obj.STLTagType;
import com.lanbelor.translog.lucene.DistinctFieldInfo;
import com.lanbelor.translog.lucene.DurationGroupCollectorField;
import com.lanbelor.translog.lucene.GroupCollectorField;
import com.lanbelor.translog.lucene.HistoCollectorField;
import com.lanbelor.translog.lucene.IntKeySet;
import com.lanbelor.translog.lucene.LevelGroupCollectorField;
import com.lanbelor.translog.lucene.MyGroupCollector;
import com.lanbelor.translog.lucene.STLFileAccess;
import com.lanbelor.translog.lucene.VelleRioSegmentInfo;
import com.lanbelor.translog.query.exceptions.NoFieldsSelectedException;
import com.lanbelor.translog.query.exceptions.NoSegmentSelectedException;
import com.lanbelor.translog.query.exceptions.TooManySegmentsSelectedException;
import com.lanbelor.translog.query.obj.STLBaseRq;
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
import com.lanbelor.translog.query.obj.STLListIndexRsp;
import com.lanbelor.translog.query.obj.STLOverviewRq;
import com.lanbelor.translog.query.obj.STLOverviewRsp;
import com.lanbelor.translog.query.obj.STLOverviewSegment;
import com.lanbelor.translog.query.obj.STLSegmentInfo;
import com.lanbelor.translog.query.obj.STLStatRq;
import com.lanbelor.translog.query.obj.STLStatRsp;
import com.lanbelor.translog.query.obj.STLStatSegment;
import com.lanbelor.translog.query.susi.DataSourceString;
import com.lanbelor.translog.soap.QuareTec;
import com.lanbelor.translog.soap.QuareTecUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jakarta.activation.DataHandler;
import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import org.HdrHistogram.AbstractHistogram;
import org.HdrHistogram.Histogram;
import org.HdrHistogram.HistogramIterationValue;
import org.LatencyUtils.LatencyStats;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.CachingCollector;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeFilter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.util.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instance state is only this host's request URL and the display names. Per-query paging state is
 * kept on the cached searchers, not in this object, so one handler can serve many requests.
 */
public class STLQueryHandler {

    /**
     * Shared factory used only by listSegments when it builds a forwarded list request.
     * createRspDoc creates its own local factory instead of this one.
     */
    protected DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
    /**
     * Identity of this host. A segment whose index URL is non-null and not exactly equal to this
     * string is forwarded, so a URL differing only in form, such as a trailing slash, also counts
     * as remote. The value is also passed into every error response.
     */
    private String rqUrl;
    /**
     * Host part of rqUrl, or null when rqUrl does not parse as a URL. getEndpointDisplayName falls
     * back to it when no custom name is set.
     */
    private String defaultEndpointDisplayName;

    // Used to set a custom value from outside if needed
    private String customEndpointDisplayName;

    /**
     * No network access happens here; the URL is only parsed to get its host name.
     */
    public STLQueryHandler(String rqUrl) {

        this.rqUrl = rqUrl;

        // By default, the endpoint display name is set to the host from the given URL
        try {
            URL url = new URL(rqUrl);
            defaultEndpointDisplayName = url.getHost();
        } catch (MalformedURLException e) {
            // A malformed URL is not an error. The handler still works, but getEndpointDisplayName
            // can then return only a custom name or null, and listSegments falls back to the
            // request's index name.
            defaultEndpointDisplayName = null;
        }
    }

    /**
     * Returns the buffers of one segment. The raw bytes are appended to the caller-owned
     * soapAttachments list, one attachment per buffer keyed by its id, and the returned element
     * carries the buffer response. The caller must send the attachments together with the element,
     * because the local path puts an empty string in place of each buffer's content. Any Throwable
     * ends as an error response element and is not rethrown.
     */
    public Element loadBuffer(STLBufferRqSegment seg, List<SoapAttachment> soapAttachments, QuareTec l)
        throws Throwable {

        // Opens a logging part that the finally block closes on every exit, including the early
        // return of the forwarding branch.
        l.startPart(getClass(), "loadBuffer");

        try {
            l.debug(seg.getSegmentInfo());
            STLBufferRsp bufferRsp;

            // Forward the request to another STL host
            if (seg.getSegmentInfo().getIndexUrl() != null && !seg.getSegmentInfo().getIndexUrl().equals(rqUrl)) {

                // Forwarding applies when the segment names another host. The remote reply holds
                // each buffer's content as a string inside the response object rather than as
                // attachments, so the loop below turns the strings back into attachments for this
                // caller.
                QuareTecQueryClient client = new QuareTecQueryClient(seg.getSegmentInfo().getIndexEndpoint(), null, l);
                l.debug("Forwarding to: " + seg.getSegmentInfo().getIndexUrl());
                STLBufferRsp bufferRspForwarded = client.loadBuffers(new STLBufferRq(seg), l);

                // Check if some data/buffers returned from other STL to forward to the client
                if (bufferRspForwarded.getBuffers() != null) {
                    l.debug("Creating SOAPAttachments from STLBufferRsp");

                    // Attachments are added in the map's iteration order. A null buffer value is
                    // logged and skipped, so it gets no attachment, although its key remains in
                    // the rebuilt response.
                    for (Map.Entry<String, STLBuffer> currentStlBuffer : bufferRspForwarded.getBuffers().entrySet()) {

                        l.debug("Reading buffer with id '" + currentStlBuffer.getKey() + "'");
                        // Each non-null buffer string is encoded as UTF-8 and wrapped as an
                        // octet-stream attachment named by the buffer id. This is the same form
                        // the local branch produces.
                        if (currentStlBuffer.getValue() != null) {

                            // The buffer content is String, just convert it to byte[]
                            byte[] stlBufferBytes = currentStlBuffer.getValue().getBuffer().getBytes("UTF-8");
                            l.debug("Data length: " + stlBufferBytes.length);
                            soapAttachments.add(new SoapAttachment(new DataHandler(new DataSourceString(
                                stlBufferBytes)), "application/octet-stream", currentStlBuffer.getKey()));

                        } else {
                            l.debug("Buffer is null/empty");
                        }

                    }
                }

                // Returns here, so the shared return after the if/else is reached only by the
                // local branch. The forwarded response is rebuilt unchanged, with its content
                // strings included.
                return (new STLQueryBuilder().buildBufferRsp(bufferRspForwarded).getDocumentElement());

            } else { // The request is to be managed by this current STL host

                // Buffers live in a "buffer" subfolder of <indexDir>/<segName>; for example, index
                // dir /data/idx and segment s1 give /data/idx/s1/buffer. The same folder is passed
                // as both the base and the write directory of a read-only access.
                File f = new File(seg.getSegmentInfo().getIndexDir() + File.separatorChar
                    + seg.getSegmentInfo().getSegName(), "buffer");
                l.trace("indexDir used to retrieve buffers is :" + f.getAbsolutePath());

                SDataFileAccess access = SDataFileAccess.accessReadOnly(seg.getSegmentInfo().getSegName(), f, f);
                l.debug("Having DataFileAccess - baseStlDir :" + access.getBaseStlDir().getAbsolutePath()
                    + ", writerDir :" + access.getWriteDir().getAbsolutePath());
                SDataFileReadRsp rsp;
                bufferRsp = new STLBufferRsp();

                // Each requested id is converted to a data file pointer and read in full. If one
                // read fails, the request becomes an error response, but attachments already added
                // for earlier ids stay in soapAttachments.
                for (int i = 0; i < seg.getBufferIDs().length; i++) {
                    String id = seg.getBufferIDs()[i];
                    l.debug("Reading buffer with id '" + id + "'");

                    rsp = access.readAll(SDataFilePointer.toDataFilePointer(id));
                    l.debug("Data length: " + rsp.data().length);
                    soapAttachments.add(new SoapAttachment(new DataHandler(
                        new DataSourceString(rsp.data())), "application/octet-stream", id));

                    // The response entry keeps the metadata but gets an empty content string; the
                    // bytes travel only in the attachment added just before.
                    bufferRsp.addBuffer(id, new STLBuffer("", rsp.metadata(), id));
                }
            }

            return (new STLQueryBuilder().buildBufferRsp(bufferRsp).getDocumentElement());
        } catch (Throwable e) {
            l.error(e);
            return (new STLQueryBuilder().buildErrorRsp(e, rqUrl).getDocumentElement());
        } finally {
            l.stopActPart();
        }

    }

    /**
     * Drops cached searchers so that later queries cannot reuse them under the same state ID.
     * Exactly one segment must be selected. A remote segment's request is forwarded, and the
     * remote reply element is returned directly.
     */
    public Element invalidateSearcher(STLInvalidateSearcherRq rq, QuareTec l) throws Throwable {
        l.info("invalidateSearcher :" + rq.getSearcherStateID());
        l.startPart(getClass(), "invalidateSearcher");
        try {
            checkSegmentSelected(rq.getSegments());

            STLSegmentInfo segment = rq.getSegments().get(0);
            l.debug(segment);
            if (segment.getIndexUrl() != null && !segment.getIndexUrl().equals(rqUrl)) {
                rq.setSearcherStateID(rq.getSearcherStateID());
                QuareTecQueryClient client = new QuareTecQueryClient(segment.getIndexEndpoint(), null, l);
                client.invalidateSearcher(rq, l);
                return client.getParser().getLastBodyRootRsp();
            } else {
                l.info("invalidate indexSearcher :" + segment);
                // With a segment name, only that segment's searcher for the state ID is removed.
                // Without one, the index-wide removeSearcher overload is called with the state ID
                // alone. Finding nothing is only logged, so a repeated call still returns a normal
                // response.
                if (segment.getSegName() != null) {
                    STLFileAccess.SIndexSearcher s = STLFileAccess.instance().index(new File(segment.getIndexDir()))
                        .removeSearcher(segment.getSegName(), rq.getSearcherStateID());
                    if (s == null) {
                        l.debug("indexSearcher :" + segment + " does not exist with stateID :"
                            + rq.getSearcherStateID());
                    }
                } else {
                    if (!(STLFileAccess.instance().index(new File(segment.getIndexDir()))).removeSearcher(rq
                        .getSearcherStateID())) {
                        l.debug("indexSearchers does not exist with stateID :" + rq.getSearcherStateID());

                    }
                }

            }
            // The success response carries no data; the caller learns only that no error occurred.
            return (new STLQueryBuilder().buildInvalidateSearcherRsp(new STLInvalidateSearcherRsp()))
                .getDocumentElement();
        } catch (Throwable e) {
            l.error(e);
            return (new STLQueryBuilder().buildErrorRsp(e, rqUrl).getDocumentElement());
        } finally {
            l.stopActPart();
        }
    }

    /**
     * Lists the segments of one index directory with their creation, start and end times and
     * state. Unlike the other handlers, it catches only Exception, prints the stack trace instead
     * of logging through l, and opens no timing part.
     */
    public Element listSegments(STLSegmentInfo indexDir, QuareTec l) throws Throwable {
        l.info("listSegments for indexDir :" + indexDir);
        String indexName;
        try {
            if (indexDir.getIndexUrl() != null && !indexDir.getIndexUrl().equals(rqUrl)) {
                // The forwarded list request is built from scratch as an STLQueryRq document in
                // the com:spirit:stl namespace. It holds only the Type="list" attribute and, when
                // the index name is non-empty, a forwardEndpointDisplayName attribute.
                Document doc = document_factory.newDocumentBuilder().getDOMImplementation()
                    .createDocument("com:spirit:stl", "STLQueryRq", null);

                Element element = doc.getDocumentElement();
                element.setAttribute("Type", "list");

                indexName = indexDir.getIndexName();

                if (indexName != null && !indexName.isEmpty()) {
                    element.setAttribute("forwardEndpointDisplayName", indexName);
                }

                l.info("forwarding to '" + indexDir.getIndexUrl() + "' with display name '" + indexName + "'");
                return forwardSoapRq(indexDir.getIndexEndpoint(), element, l);
            } else {
                // Server duration covers only reading the segment list and building the entries,
                // not building the XML response.
                long start = System.currentTimeMillis();
                STLListIndexRsp rsp = new STLListIndexRsp();
                ArrayList<VelleRioSegmentInfo> segments = STLFileAccess.instance().index(new File(indexDir
                    .getIndexDir())).segmentsInfo();

                // The endpoint display name (custom or host of the URL) is used if set, else the given index name
                l.info("creating segments with index url '" + indexDir.getIndexUrl() + "' and display name '"
                    + (getEndpointDisplayName() != null ? getEndpointDisplayName() : indexDir.getIndexName()) + "'");
                // Each local segment becomes an entry pointing back to this host's rqUrl, with
                // times turned into decimal strings by concatenation; a long 1700 becomes "1700".
                // The display name is this endpoint's name, or the request's index name when that
                // name is null.
                for (VelleRioSegmentInfo seg : segments) {
                    rsp.getSegments().add(
                        new STLSegmentInfo(indexDir.getIndexDir(),

                        getEndpointDisplayName() != null ? getEndpointDisplayName() : indexDir.getIndexName(), rqUrl,

                        seg.segmentCreationTime() + "", seg.segmentStartTime() + "", seg.segmentEndTime() + "", seg
                            .name(), seg.state().name()));
                }
                rsp.setDurationServer(System.currentTimeMillis() - start);

                return (new STLQueryBuilder().buildListRsp(rsp).getDocumentElement());
            }

        } catch (Exception e) {
            e.printStackTrace();
            return (new STLQueryBuilder().buildErrorRsp(e, rqUrl).getDocumentElement());
        }
    }

    /**
     * Counts distinct values per requested field over the hits of the query in one segment. The
     * request needs exactly one segment and at least one field; otherwise the thrown exception
     * becomes an error response. An invalid segment folder yields an empty response with zero
     * visited docs instead of an error.
     */
    public Element queryDistinct(STLDistinctRq rq, QuareTec l) throws Exception {
        STLPart part = l.startPart(getClass(), "queryDistinct");
        try {
            checkSegmentSelected(rq.getSegments());
            if (rq.getFields() == null || rq.getFields().length == 0)
                throw new NoFieldsSelectedException("Attr_fields is missing in query request");

            STLSegmentInfo segment = rq.getSegments().get(0);
            boolean debug = l.shouldLog().debug();
            if (segment.getIndexUrl() != null && !segment.getIndexUrl().equals(rqUrl)) {
                l.debug("having foreighn indexURL - start to query using QuareTecQueryClient");
                QuareTecQueryClient client = new QuareTecQueryClient(segment.getIndexEndpoint(), null, l);
                client.queryDistinct(rq, l);
                return client.getParser().getLastBodyRootRsp();
            } else {
                try {
                    l.startPart(getClass(), "queryDistinct.prepareQuery");
                    if (debug) {
                        l.debug("having local indexURL - start to query directly the lucene index for segment :"
                            + segment + ", create GroupCollectorFields - field size :" + rq.getFields().length);
                    }

                    // Each requested name picks a collector: the duration tag key, the level-name
                    // tag key, or a "PartHisto:" prefix, which is stripped so "PartHisto:X"
                    // collects X as a histogram. Any other name becomes a plain grouped field. The
                    // collector array keeps the request's field order.
                    GroupCollectorField[] groupCollectorFields = new GroupCollectorField[rq.getFields().length];
                    for (int i = 0; i < rq.getFields().length; i++) {
                        if (rq.getFields()[i].equals(STLTag.TAG_Duration.key()))
                            groupCollectorFields[i] = new DurationGroupCollectorField();
                        else if (rq.getFields()[i].equals(STLTag.TAG_LEVEL_NAME.key()))
                            groupCollectorFields[i] = new LevelGroupCollectorField();
                        else if (rq.getFields()[i].startsWith("PartHisto:"))
                            groupCollectorFields[i] = new HistoCollectorField(rq.getFields()[i].replaceAll(
                                "PartHisto:", ""));
                        else
                            groupCollectorFields[i] = new GroupCollectorField(rq.getFields()[i], true);

                    }

                    // Null means the segment folder or its metadata.stl directory is missing. A
                    // query string that fails to parse throws instead and ends as an error
                    // response.
                    IndexAccess indexAccess = getIndexSearcher(l, segment, rq);
                    if (indexAccess == null) {
                        STLDistinctRsp rsp = new STLDistinctRsp();
                        rsp.setVisitedDocs(0);
                        rsp.setDurationServer(0L);
                        return (new STLQueryBuilder().buildDistinctRsp(rsp).getDocumentElement());
                    }
                    // Ends the prepareQuery part, so the search below is timed outside it.
                    l.stopActPart();
                    try {
                        MyGroupCollector myCollector = new MyGroupCollector(groupCollectorFields, indexAccess.searcher);
                        // The caching wrapper passes every collected hit on to myCollector, and
                        // its cache limit is 0 MB. The results are read from myCollector
                        // afterwards, not replayed from the cache.
                        CachingCollector cacheCollector = CachingCollector.create(myCollector, false, 0);
                        // The filter is null when no date range was given, and then every hit of
                        // the query is collected.
                        myCollector.getIndexSearcher().search(indexAccess.query, indexAccess.filter, cacheCollector);

                        MyGroupCollector.GroupCollectorFieldArrayMap[] groupsResult = myCollector.groups();
                        STLDistinctRsp rsp = new STLDistinctRsp();
                        rsp.setVisitedDocs(myCollector.visitedDocs());
                        for (int i = 0; i < groupsResult.length; i++) {
                            MyGroupCollector.GroupCollectorFieldArrayMap oneField = groupsResult[i];
                            // Only a collector whose field name is exactly "DUR" is reported as
                            // the duration type. Every other field, including histogram fields, is
                            // reported as a plain distinct list. Its value/count items are added
                            // in the key set's iteration order.
                            if (oneField.field().getField().equals("DUR")) {
                                IntKeySet<DistinctFieldInfo> keySet = oneField.mapGrValues();
                                Iterator<DistinctFieldInfo> it = keySet.interatorValues();
                                STLDistinct field = new STLDistinct(STLDistinct.STLDistinctType.duration, oneField
                                    .field().getField());
                                rsp.getFields().add(field);
                                while (it.hasNext()) {
                                    DistinctFieldInfo fInfo = it.next();
                                    field.getItems().add(new STLDistinctItem(fInfo.getValue(), fInfo.getCount()));
                                }
                            } else {
                                IntKeySet<DistinctFieldInfo> keySet = oneField.mapGrValues();
                                Iterator<DistinctFieldInfo> it = keySet.interatorValues();
                                STLDistinct field = new STLDistinct(STLDistinct.STLDistinctType.distinct, oneField
                                    .field().getField());
                                rsp.getFields().add(field);
                                while (it.hasNext()) {
                                    DistinctFieldInfo fInfo = it.next();
                                    field.getItems().add(new STLDistinctItem(fInfo.getValue(), fInfo.getCount()));
                                }
                            }
                        }
                        // Server duration is measured from the start of the whole queryDistinct
                        // part, so it also includes query parsing and the searcher lookup.
                        long in = System.currentTimeMillis() - part.getStart();
                        l.info("queryDistinct for indexDir :" + segment.getIndexDir() + "/" + segment.getSegName()
                            + ", done in :" + in + ", visitedDocs :" + myCollector.visitedDocs());
                        rsp.setDurationServer(in);
                        return (new STLQueryBuilder().buildDistinctRsp(rsp).getDocumentElement());
                    } finally {
                        l.stopActPart();
                    }
                } finally {
                    l.stopActPart();
                }
            }

        } catch (Throwable e) {
            l.error(e);
            return (new STLQueryBuilder().buildErrorRsp(e, rqUrl).getDocumentElement());
        } finally {
            l.stopActPart();
        }
    }

    /**
     * Returns one page of matching documents, newest creation date first, with the requested
     * stored fields. The paging state is the last returned row index, kept on the cached searcher.
     * Consecutive calls with the same searcher state ID therefore continue where the previous one
     * stopped, and resetPage starts again at the top.
     */
    public Element queryOverview(STLOverviewRq rq, QuareTec l) throws Exception {
        STLPart part = l.startPart(getClass(), "queryOverview");

        try {
            checkSegmentSelected(rq.getSegments());
            STLSegmentInfo segment = rq.getSegments().get(0);
            if (segment.getIndexUrl() != null && !segment.getIndexUrl().equals(rqUrl)) {
                l.debug("having foreighn indexURL - start to query using QuareTecQueryClient");
                QuareTecQueryClient client = new QuareTecQueryClient(segment.getIndexEndpoint(), null, l);
                client.queryOverview(rq, l);
                return client.getParser().getLastBodyRootRsp();
            } else {
                IndexAccess indexAccess = getIndexSearcher(l, segment, rq);

                if (indexAccess == null) {
                    STLOverviewRsp rsp = new STLOverviewRsp();
                    STLOverviewSegment ovSegment = new STLOverviewSegment(segment);
                    rsp.getSegments().add(ovSegment);
                    rsp.setVisitedDocs(0);
                    rsp.setDurationServer(0L);
                    return (new STLQueryBuilder().buildOverviewRsp(rsp).getDocumentElement());
                }
                // -1 means no row has been returned yet, so the next page starts at row 0.
                if (rq.isResetPage())
                    indexAccess.searcher.setLastSeachPos(-1);

                l.startPart(getClass(), "queryOverview.executeQuery");
                // Asks Lucene for enough top rows to cover all earlier pages plus this one. With
                // last position -1 and maxResults 50, stopRow is 50 (rows 0 to 49). After that
                // page the position is 49, so the next stopRow is 100, and only rows 50 to 99 are
                // new.
                int stopRow = indexAccess.searcher.getLastSeachPos() + rq.getMaxResults() + 1;
                l.debug("having idnexAccess with lastSearch position :" + indexAccess.searcher.getLastSeachPos()
                    + " stopRow is :" + stopRow);

                // Hits are sorted on the creation-date field as a long, reversed so the newest
                // come first. The sort ignores the storeDate choice that the date filter may use.
                TopFieldDocs docs = indexAccess.searcher.search(indexAccess.query, indexAccess.filter, stopRow,
                    new Sort(new SortField(STLTag.TAG_CreaDate.key(), SortField.Type.LONG, true)));
                if (l.shouldLog().debug())
                    l.debug("'" + docs.totalHits + "' hits for [" + indexAccess.query + "] - (" + rq.getQuery()
                        + ") startDate :" + rq.getStartDate() + ", endDate :" + rq.getEndDate() + "  Segment :"
                        + segment);

                STLOverviewRsp rsp = new STLOverviewRsp();
                STLOverviewSegment ovSegment = new STLOverviewSegment(segment);
                rsp.getSegments().add(ovSegment);
                ScoreDoc[] scoreDocs = docs.scoreDocs;
                String[] fields = rq.getFields();

                // Rows at or below the saved position were sent on earlier pages and are skipped.
                // They are still fetched, because the search returns the top stopRow hits counted
                // from the first row.
                for (int i = 0; i < scoreDocs.length; i++) {
                    if (i > indexAccess.searcher.getLastSeachPos()) {
                        org.apache.lucene.document.Document doc = indexAccess.searcher.doc(scoreDocs[i].doc);
                        STLDto dto = new STLDto();
                        ovSegment.add(dto);
                        // With no field list, every known tag key is tried in the map's iteration
                        // order. mapField then keeps only the tags whose type is METADATA or ALL.
                        if (fields != null) {
                            for (int j = 0; j < fields.length; j++)
                                mapField(fields[j], doc, dto, l);
                        } else {
                            HashMap<String, STLTag<?>> allKeys = STLTag.getMapkeys();
                            Iterator<String> it = allKeys.keySet().iterator();
                            while (it.hasNext())
                                mapField(it.next(), doc, dto, l);
                        }

                        // Part times need the "PAR" values in the DTO, so they are added only when
                        // PAR was mapped. Each part name is looked up as a stored field of the
                        // same document. A missing field gives a null entry, which keeps both
                        // arrays aligned by index.
                        if (rq.isAddPartDurationFields()) {
                            String parts[] = dto.getMultiTag("PAR");
                            if (parts != null) {
                                String[] partTimes = new String[parts.length];
                                for (int j = 0; j < parts.length; j++) {
                                    partTimes[j] = doc.get(parts[j]);
                                }
                                dto.addMultiTag(STLTag.TAG_PartsTime.key(), partTimes);
                            }
                        }
                        // The position advances row by row, so a failure partway through leaves
                        // the searcher positioned after the last row that was mapped.
                        indexAccess.searcher.setLastSeachPos(i);

                    }
                }
                // Visited docs is Lucene's total hit count for the query and filter, not the
                // number of rows on this page.
                rsp.setVisitedDocs(docs.totalHits);
                rsp.setDurationServer(System.currentTimeMillis() - part.getStart());
                l.stopActPart();
                return (new STLQueryBuilder().buildOverviewRsp(rsp).getDocumentElement());
            }
        } catch (Throwable e) {
            l.error(e);
            return new STLQueryBuilder().buildErrorRsp(e, rqUrl).getDocumentElement();
        } finally {
            l.stopActPart();
        }
    }

    /**
     * Builds percentile tables of numeric fields for the hits in one segment. Only local segments
     * are handled; a segment on another host raises an exception that becomes an error response.
     * Like queryDistinct, it needs exactly one segment and at least one field.
     */
    public Element queryStat(STLStatRq rq, QuareTec l) throws Exception {
        STLPart part = l.startPart(getClass(), "queryStat");
        try {
            checkSegmentSelected(rq.getSegments());
            if (rq.getFields() == null || rq.getFields().length == 0)
                throw new NoFieldsSelectedException("Attr_fields is missing in query request");

            STLSegmentInfo segment = rq.getSegments().get(0);
            boolean debug = l.shouldLog().debug();
            if (segment.getIndexUrl() != null && !segment.getIndexUrl().equals(rqUrl)) {
                throw new Exception("not impl");
            } else {
                try {
                    l.startPart(getClass(), "queryStat.prepareQuery");
                    if (debug) {
                        l.debug("having local indexURL - start to query directly the lucene index for segment :"
                            + segment + ", create GroupCollectorFields - field size :" + rq.getFields().length);
                    }

                    // Every field gets a HistoCollectorField, which is what makes the cast in the
                    // result loop below hold.
                    GroupCollectorField[] groupCollectorFields = new GroupCollectorField[rq.getFields().length];
                    for (int i = 0; i < rq.getFields().length; i++) {
                        groupCollectorFields[i] = new HistoCollectorField(rq.getFields()[i]);
                    }
                    IndexAccess indexAccess = getIndexSearcher(l, segment, rq);
                    if (indexAccess == null) {
                        STLStatRsp rsp = new STLStatRsp();
                        rsp.add(segment);
                        rsp.setVisitedDocs(0);
                        rsp.setDurationServer(0L);
                        return (new STLQueryBuilder().buildStatRsp(rsp).getDocumentElement());
                    }
                    l.stopActPart();

                    try {
                        MyGroupCollector myCollector = new MyGroupCollector(groupCollectorFields, indexAccess.searcher);
                        CachingCollector cacheCollector = CachingCollector.create(myCollector, false, 0);
                        myCollector.getIndexSearcher().search(indexAccess.query, indexAccess.filter, cacheCollector);
                        MyGroupCollector.GroupCollectorFieldArrayMap[] groupsResult = myCollector.groups();
                        STLStatRsp rsp = new STLStatRsp();
                        STLStatSegment sq = rsp.add(segment);
                        rsp.setVisitedDocs(myCollector.visitedDocs());

                        for (int i = 0; i < groupsResult.length; i++) {
                            MyGroupCollector.GroupCollectorFieldArrayMap oneField = groupsResult[i];
                            LatencyStats stats = ((HistoCollectorField) oneField.field()).latencyStats();
                            Histogram intervalHistogram = stats.getIntervalHistogram();
                            STLHisto histo = new STLHisto(oneField.field().getField());
                            sq.getFields().add(histo);
                            // Percentile iteration uses the request's ticks per half distance.
                            // Each step gives the value reached, the cumulative count up to it and
                            // its percentile level.
                            AbstractHistogram.Percentiles all = intervalHistogram.percentiles(rq
                                .getPersentileTicksPerHalfDistance());
                            Iterator<HistogramIterationValue> it = all.iterator();
                            while (it.hasNext()) {
                                // For example, a value of 2,500,000 is reported as 2.5, while
                                // 999,999 is reported as 0.0.
                                HistogramIterationValue v = it.next();
                                // values below one million are reported as 0, others are scaled down by one million
                                histo.getItems().add(
                                    new STLHistoItem(

                                    v.getValueIteratedTo() < 1000 * 1000 ? 0.0 : v.getValueIteratedTo() / 1E06,

                                    v.getTotalCountToThisValue(), v.getPercentileLevelIteratedTo(), -1.0

                                    ));
                            }
                        }
                        long in = System.currentTimeMillis() - part.getStart();
                        l.info("queryStat for indexDir :" + segment.getIndexDir() + "/" + segment.getSegName()
                            + ", done in :" + in + ", visitedDocs :" + myCollector.visitedDocs());
                        rsp.setDurationServer(in);
                        return (new STLQueryBuilder().buildStatRsp(rsp).getDocumentElement());
                    } finally {
                        l.stopActPart();
                    }
                } finally {
                    l.stopActPart();
                }
            }

        } catch (Throwable e) {
            l.error(e);
            return (new STLQueryBuilder().buildErrorRsp(e, rqUrl).getDocumentElement());
        } finally {
            l.stopActPart();
        }
    }

    /**
     * Copies one stored field of a Lucene document into the DTO under the same key. A known tag is
     * copied only when its type is METADATA or ALL. Object type 0 is copied as a single string and
     * skipped when absent, object type 1 as its full value array, and other object types are
     * ignored. An unknown key is still copied as a plain string, with a notice logged.
     */
    private void mapField(String tagKey, org.apache.lucene.document.Document doc, STLDto dto, STL l) {
        STLTag<?> tag = STLTag.getMapkeys().get(tagKey);
        if (tag != null) {
            if (tag.getTagType().equals(STLTagType.METADATA) || tag.getTagType().equals(STLTagType.ALL)) { // Map only
                                                                                                           // fields
                                                                                                           // with
                                                                                                           // tagType ==
                                                                                                           // METADATA
                                                                                                           // OR ALL
                if (STLTag.TAG_InitHost.key().equals(tag.key())) {
                    // The initiating-host tag can hold several values. They are passed to
                    // SUtil.array2Str with the ", " separator and stored as one string tag rather
                    // than a multi tag.
                    String[] s = doc.getValues(tag.key());
                    dto.addStringTag(tag.key(), SUtil.array2Str(s, ", "));
                } else if (tag.getObjectType() == 0) {
                    String s = doc.get(tag.key());
                    if (s != null)
                        dto.addStringTag(tag.key(), s);
                } else if (tag.getObjectType() == 1) {
                    String[] s = doc.getValues(tag.key());
                    dto.addMultiTag(tag.key(), s);
                }
            }
        } else {
            l.notice("STLTag '" + tagKey + "' not found, assuming normal String value");
            String s = doc.get(tagKey);
            if (s != null)
                dto.addStringTag(tagKey, s);
        }
    }

    /**
     * Result of getIndexSearcher for one request: the cached searcher, the parsed query and the
     * date filter, which is null when no date range was given.
     */
    private class IndexAccess {
        private STLFileAccess.SIndexSearcher searcher;
        private Query query;
        private Filter filter;

        IndexAccess(STLFileAccess.SIndexSearcher searcher, Query query, Filter filter) {
            this.searcher = searcher;
            this.query = query;
            this.filter = filter;
        }
    }

    /**
     * Prepares a local search and returns null only when the segment folder check fails; callers
     * turn that into an empty response. When both dates are set, they are padded and written back
     * into rq, so the request object is changed.
     */
    private IndexAccess getIndexSearcher(STL l, STLSegmentInfo segment, STLBaseRq rq) throws Exception {
        File iDir = new File(segment.getIndexDir());

        l.debug("Check if the segment to get from the IndexSearcher is valid for reading");
        l.debug("SegmentIndexDirString: '" + segment.getIndexDir() + "'");
        l.debug("SegmentIndexDirFileAbsolutePath: '" + iDir.getAbsolutePath() + "'");
        l.debug("SegmentName: '" + segment.getSegName() + "'");

        boolean isSegmentValid = isValidSegmentToRead(l, new File(iDir, segment.getSegName()));
        if (!isSegmentValid) {

            return null;
        }

        // The query parser's default field is the full-text tag, so terms without a field name
        // search the text index. Leading wildcards such as *foo are accepted.
        QueryParser parser = new com.lanbelor.translog.lucene.STLQueryParser(Version.LUCENE_43,
            STLTag.TAG_TXT_INDEX.key());

        parser.setAllowLeadingWildcard(true);
        boolean debug = l.shouldLog().debug();
        Query q;
        // A null or blank query string matches every document, so a date range alone can drive the
        // search.
        if (rq.getQuery() == null || rq.getQuery().trim().length() == 0) {
            l.debug("the query string is null - searching with MatchAllDocsQuery");
            q = new MatchAllDocsQuery();
        } else {
            if (debug) {
                l.debug("the query string is not null - use query [" + rq.getQuery() + "]");
            }
            q = parser.parse(rq.getQuery());
        }

        NumericRangeFilter filter = null;
        // Dates apply only as a pair; if either is missing, no filter is built. Padding to 17
        // digits turns a short prefix into a range: start 12345 becomes 12345000000000000 and end
        // 12345 becomes 12345999999999999. Both bounds are inclusive, and a non-numeric date
        // throws a NumberFormatException that ends as an error response.
        if (rq.getStartDate() != null && rq.getEndDate() != null) {
            rq.setStartDate(pad0(rq.getStartDate(), true));
            rq.setEndDate(pad0(rq.getEndDate(), false));

            if (debug)
                l.debug("start/end Date is not null - create NumericRangeFilter with ['" + rq.getStartDate() + "' to '"
                    + rq.getEndDate() + "'] - use storeDate :" + rq.useStoreDate());

            // The range applies to the store-date field when the request asks for it, and to the
            // creation-date field otherwise.
            filter = NumericRangeFilter.newLongRange(rq.useStoreDate() ? STLTag.TAG_StoreDate.key() : STLTag.TAG_CreaDate
                .key(), Long.parseLong(rq.getStartDate()), Long.parseLong(rq.getEndDate()), true, true);
        } else {
            l.debug("start/end Date is null - do not use dateFilter");
        }

        if (debug)
            l.debug("using searcher with searcherStateID [" + rq.getSearcherStateID() + "]");

        STLFileAccess fAccess = STLFileAccess.instance().index(iDir);
        // Refresh removes the cached searcher for this segment and state ID before the lookup on
        // the last line, so that lookup cannot return the removed instance.
        if (rq.isRefreshSearcher()) {
            l.info("removing searcher with ID:" + rq.getSearcherStateID());
            if (fAccess.removeSearcher(segment.getSegName(), rq.getSearcherStateID()) == null)
                l.info("unable to remove searcher with ID:" + rq.getSearcherStateID() + " - not found!");
        } else {
            l.trace("do not remove searcher with ID :" + rq.getSearcherStateID() + ", refreshSearcher is false");
        }
        // Searchers are looked up by segment name and state ID, and the overview paging position
        // is stored on the searcher returned here.
        return new IndexAccess(fAccess.searcher(segment.getSegName(), rq.getSearcherStateID()), q, filter);
    }

    /** creates a Document with Element STLQueryRsp as entrypoint */
    protected Document createRspDoc() throws Throwable {
        // Builds an empty response document whose root is STLQueryRsp in the com:spirit:stl
        // namespace, using a new factory instead of the shared field.
        DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
        Document doc = document_factory.newDocumentBuilder().getDOMImplementation()
            .createDocument("com:spirit:stl", "STLQueryRsp", null);
        doc.isDefaultNamespace("com:spirit:stl");
        return doc;
    }

    /**
     * Appends deep copies of every element named elemName in the stl namespace found anywhere
     * below from, in document order, to the end of to. The nodes are imported into to's document,
     * so from keeps its own nodes.
     */
    protected void copyElems(Element to, Element from, String elemName) {
        NodeList nl = from.getElementsByTagNameNS("com:spirit:stl", elemName);
        int len = nl.getLength();
        for (int i = 0; i < len; i++) {
            to.appendChild(to.getOwnerDocument().importNode(nl.item(i), true));
        }
    }

    /**
     * Overload that wraps a plain URL string as an endpoint before forwarding.
     */
    protected Element forwardSoapRq(String urlTo, Element elemRoot, QuareTec l) throws SOAPException, SSLException,
        MalformedURLException, SoapFaultException, SException, CodeSystemException {
        return (forwardSoapRq(new WSEImpl(urlTo), elemRoot, l));
    }

    /**
     * Sends the whole owner document of elemRoot, not only the element, as a SOAP 1.2 message,
     * with com:spirit:stl:STLQueryRq passed to SoapParameter. It returns the single root element
     * of the reply body. SOAP faults and transport errors propagate to the caller.
     */
    protected Element forwardSoapRq(WSE urlTo, Element elemRoot, QuareTec l) throws SOAPException, SSLException,
        MalformedURLException, SoapFaultException, SException, CodeSystemException {
        SoapMessageCreator soapCreator = new SoapMessageCreator();
        SOAPMessage soap = soapCreator.createSoap(new SoapParameter(new SoapEndpoint(urlTo, "SOAP 1.2 Protocol"),
            "com:spirit:stl:STLQueryRq"), elemRoot.getOwnerDocument());
        return (QuareTecUtil.getSingleBodyRootElem(new SusiSoapClient(urlTo, null, l).processSoap(soap), true));
    }

    /**
     * Each query handler accepts exactly one segment. More than one, or none, throws, and the
     * calling handler turns that into an error response.
     */
    private void checkSegmentSelected(ArrayList<STLSegmentInfo> seg) throws Exception {
        if (seg.size() > 1)
            throw new TooManySegmentsSelectedException(
                "QueryHandler should be just used with one segment - use MultiIndexQueryHandler with multiple segments");
        if (seg.size() == 0)
            throw new NoSegmentSelectedException("NO segement selected");
    }

    // pads a date string to 17 digits, with 0s for a start date and 9s for an end date
    String pad0(String s, boolean start) {
        // Appends one character per pass until the length reaches 17. A string that already has 17
        // or more characters is returned unchanged, and an empty one becomes seventeen 0s or
        // seventeen 9s.
        while (s.length() < 17) {
            if (start)
                s += "0";
            else
                s += "9";
        }
        return s;
    }

    // /////////////////// ENDPOINT DISPLAY NAME PART ////////////////////////

    /**
     * Returns the display name of this endpoint: the custom name if set, else the default name which is the host from
     * the given "rqUrl". The returned name can be {@code null}.
     * 
     * @return The display name of this endpoint, or {@code null}
     */
    protected String getEndpointDisplayName() {

        // An empty custom name counts as unset, so setting "" brings back the host-based default.
        String endpointDisplayNameToReturn = null;

        // Returns the custom name if set and not null/empty
        if (customEndpointDisplayName != null && !customEndpointDisplayName.isEmpty()) {
            endpointDisplayNameToReturn = customEndpointDisplayName;

            // Else returns the default name (<host>) if set and not null/empty
        } else if (defaultEndpointDisplayName != null && !defaultEndpointDisplayName.isEmpty()) {
            endpointDisplayNameToReturn = defaultEndpointDisplayName;
        }

        return endpointDisplayNameToReturn;
    }

    /**
     * @return The custom endpoint display name, or {@code null} if not set.
     */
    public String getCustomEndpointDisplayName() {
        return customEndpointDisplayName;
    }

    /**
     * Sets a custom endpoint display name.
     * 
     * @param customEndpointDisplayName The custom endpoint display name to set
     */
    public void setCustomEndpointDisplayName(String customEndpointDisplayName) {
        // listSegments reads the name on every call, so a change affects the next listing. Null or
        // empty clears the custom name.
        this.customEndpointDisplayName = customEndpointDisplayName;
    }

    // ///////////////// END OF ENDPOINT DISPLAY NAME PART ////////////////////

    /**
     * Checks if a segment specified is valid for reading.<br>
     * For a segment that is deemed as being valid, the folder must exist and contain a metadata.stl directory.<br>
     * Else if the given segment is invalid, then we won't even try to get the IndexSearcher for that segment.
     * 
     * @param l The STL of this current query
     * @param fileSegmentFolder The file of the segment folder we have to check
     * @return {@code true} if the segment is valid, {@code false} if not
     */
    protected boolean isValidSegmentToRead(STL l, File fileSegmentFolder) {
        // The part opened here is closed in finally, so a file check that throws does not leave it
        // open.
        l.startPart(getClass(), "isValidSegmentToRead");

        boolean isValid = false;

        try {
            // A null folder is reported as invalid without any file access.
            if (fileSegmentFolder != null) {
                l.info("Given segment folder to check: '" + fileSegmentFolder.getAbsolutePath() + "'");
                if (fileSegmentFolder.exists() && fileSegmentFolder.isDirectory()) {
                    l.debug("The segment folder exists and is a directory");

                    // metadata.stl must be a directory here; a plain file with that name makes the
                    // segment invalid.
                    File fileSegmentMetadata = new File(fileSegmentFolder, "metadata.stl");
                    l.info("Checking if the following file exists: '" + fileSegmentMetadata.getAbsolutePath() + "'");
                    if (fileSegmentMetadata.exists() && fileSegmentMetadata.isDirectory()) {
                        l.debug("The segment folder exists and is a directory");
                        isValid = true;
                    } else {
                        l.debug("The segment folder does not exist or is not a directory");
                    }

                } else {
                    l.debug("The segment folder does not exist or is not a directory");
                }
            }
            l.debug("isValid: '" + isValid + "'");
        } finally {
            l.stopActPart();
        }

        return isValid;
    }
}
