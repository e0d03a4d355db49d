/*
 * Turns STL query protocol elements (namespace com:spirit:stl) into request and response objects.
 * The parse...Rq methods read attributes of a request root element; the parse...Rsp methods read a
 * response body root element. Each response parser first runs parseBaseRsp for errors, visited
 * document count and server duration, then walks the segment, field and item children of its query
 * type. parseSegment maps segment attributes for every kind. Each parse...Rq and parse...Rsp call
 * records its root element in the public lastBodyRootRq or lastBodyRootRsp field, so the getters
 * return the root of the most recent call on this instance.
 */
package com.lanbelor.translog.query;

import com.lanbelor.generalpurpose.utils.SUtil;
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
import com.lanbelor.translog.soap.QuareTecUtil;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class STLQueryParser
{

    protected static final String MSG_BUILD_NUMBER = "4.1.0 #2281";

    /**
     * Used as the buffer content when the attachment map has no entry for a buffer ID; the text is
     * built from MSG_BUILD_NUMBER.
     */
    protected static final String MSG_NO_BUFFER_FOUND =
        "Buffer not available/found or QuareTecServer is too old "
            + "(at least " + MSG_BUILD_NUMBER + " is required).";

    /**
     * A list request carries only the base attributes and segments that parseBaseRq reads.
     */
    public STLListIndexRq parseListRq( Element bodyRootElem )
        throws Exception
    {
        STLListIndexRq rq = new STLListIndexRq();
        parseBaseRq( bodyRootElem, rq );
        return rq;
    }

    /**
     * The segment elements found below the body root are appended to the response's own segment
     * list after the common error and counter fields are set.
     */
    public STLListIndexRsp parseListRsp( Element bodyRootElem )
        throws Exception
    {
        STLListIndexRsp rsp = new STLListIndexRsp();
        parseBaseRsp( bodyRootElem, rsp );
        parseSegInfo( rsp.getSegments(), bodyRootElem );
        return rsp;
    }

    public STLInvalidateSearcherRq parseInvalidateSearcherRq( Element bodyRootElem )
        throws Exception
    {
        STLInvalidateSearcherRq rq = new STLInvalidateSearcherRq();
        parseBaseRq( bodyRootElem, rq );
        return rq;
    }

    public STLInvalidateSearcherRsp parseInvalidateSearcherRsp( Element bodyRootElem )
        throws Exception
    {
        STLInvalidateSearcherRsp rsp = new STLInvalidateSearcherRsp();
        parseBaseRsp( bodyRootElem, rsp );
        return rsp;
    }

    /**
     * The body holds one distinct element whose child elements are fields, each holding item
     * elements with value and count. For example, a field with type "" and name "host" holding an
     * item with value "a" and count "3" gives STLDistinct(null, "host") containing
     * STLDistinctItem("a", 3).
     */
    public STLDistinctRsp parseDistinctRsp( Element bodyRootElem )
        throws Exception
    {
        STLDistinctRsp rsp = new STLDistinctRsp();
        parseBaseRsp( bodyRootElem, rsp );
        Element distinct = QuareTecUtil.getSingleChildElem( bodyRootElem, true, true );

        NodeList fields = distinct.getChildNodes();
        int len = fields.getLength();
        for ( int i = 0; i < len; i++ )
        {
            Object fieldNode = fields.item( i );
            if ( fieldNode != null && fieldNode instanceof Element )
            {
                Element field = ( Element ) fieldNode;

                String type = field.getAttribute( "type" );
                // An empty or literal "null" type means no type. Any other value must match an
                // STLDistinctType constant name exactly, or valueOf throws
                // IllegalArgumentException.
                if ( type != null && ( type.equals( "null" ) || type.length() == 0 ) )
                {
                    type = null;
                }
                STLDistinct fieldD = new STLDistinct( type == null ? null : STLDistinct.STLDistinctType.valueOf( type ),
                                   field.getAttribute( "name" ) );
                rsp.getFields().add( fieldD );

                NodeList items = field.getChildNodes();
                int lenI = items.getLength();
                for ( int itemIdx = 0; itemIdx < lenI; itemIdx++ )
                {
                    Object itemNode = items.item( itemIdx );
                    if ( itemNode != null && itemNode instanceof Element )
                    {
                        Element item = ( Element ) itemNode;
                        // count must be a decimal long. A missing attribute reads as an empty
                        // string, and Long.valueOf then throws NumberFormatException.
                        fieldD.getItems().add( new STLDistinctItem( item.getAttribute( "value" ), Long.valueOf( item
                                        .getAttribute( "count" ) ).longValue() ) );
                    }
                }
            }
        }

        return rsp;
    }

    /**
     * The body holds one stat element with segments; each segment holds histogram fields, and each
     * field holds items with value, count, percentile and an optional iteration level.
     */
    public STLStatRsp parseStatRsp( Element bodyRootElem )
        throws Exception
    {

        STLStatRsp rsp = new STLStatRsp();
        parseBaseRsp( bodyRootElem, rsp );

        Element stat = QuareTecUtil.getSingleChildElem( bodyRootElem, true, true );
        // loop segments
        NodeList indexes = stat.getElementsByTagNameNS( "com:spirit:stl", "segment" );

        // Segment elements match at any depth below the stat element, in document order, and each
        // one gets its own STLStatSegment through rsp.add.
        int iLen = indexes.getLength();
        for ( int j = 0; j < iLen; j++ )
        {

            Element seg = ( Element ) indexes.item( j );
            STLSegmentInfo segInfo = parseSegment( seg );
            STLStatSegment sq = rsp.add( segInfo );
            // Only the direct element children of a segment are read as histogram fields.
            NodeList fields = seg.getChildNodes();

            int len = fields.getLength();
            for ( int i = 0; i < len; i++ )
            {
                Object fieldNode = fields.item( i );
                if ( fieldNode != null && fieldNode instanceof Element )
                {
                    Element field = ( Element ) fieldNode;
                    STLHisto histo = new STLHisto( field.getAttribute( "name" ) );
                    sq.getFields().add( histo );

                    NodeList items = field.getChildNodes();
                    int lenI = items.getLength();
                    for ( int itemIdx = 0; itemIdx < lenI; itemIdx++ )
                    {
                        Object itemNode = items.item( itemIdx );
                        if ( itemNode != null && itemNode instanceof Element )
                        {
                            Element item = ( Element ) itemNode;

                            // value, count and percentile are required numeric attributes; an
                            // empty one throws NumberFormatException.
                            Double value = Double.valueOf( item.getAttribute( "value" ) );
                            Long count = Long.valueOf( item.getAttribute( "count" ) );
                            Double pers = Double.valueOf( item.getAttribute( "percentile" ) );

                            String p = item.getAttribute( "percentileLevelIteratedTo" );
                            // -1 marks that percentileLevelIteratedTo was absent or blank. For
                            // example, "" keeps -1 and "99.5" gives 99.5.
                            double percentLevel = -1d;
                            if ( p != null && p.trim().length() > 0 )
                            {
                                percentLevel = Double.valueOf( p );
                            }

                            histo.getItems().add(
                                new STLHistoItem( value.doubleValue(), count.longValue(), pers.doubleValue(), percentLevel ) );
                        }
                    }
                }
            }
        }
        return rsp;
    }

    /**
     * Each segment becomes an STLOverviewSegment holding one STLDto per item element; each element
     * child of an item becomes a named tag on that DTO.
     */
    public STLOverviewRsp parseOverviewRsp( Element bodyRootElem )
        throws Exception
    {
        STLOverviewRsp rsp = new STLOverviewRsp();
        parseBaseRsp( bodyRootElem, rsp );

        // loop segments
        NodeList nl = bodyRootElem.getElementsByTagNameNS( "com:spirit:stl", "segment" );
        int len = nl.getLength();
        for ( int i = 0; i < len; i++ )
        {
            Element seg = ( Element ) nl.item( i );
            STLOverviewSegment oSeg = new STLOverviewSegment( parseSegment( seg ) );
            rsp.getSegments().add( oSeg );

            // loop STLDtos
            NodeList nli = seg.getElementsByTagNameNS( "com:spirit:stl", "item" );
            // Item elements are collected at any depth below the segment. Each is added to the
            // segment as an STLDto before its fields are filled.
            int leni = nli.getLength();
            for ( int a = 0; a < leni; a++ )
            {
                Element doc = ( Element ) nli.item( a );

                STLDto dto = new STLDto();
                oSeg.add( dto );

                // Only element children count as fields; text and whitespace nodes between them
                // are skipped.
                for ( Node field = doc.getFirstChild(); field != null; field = field.getNextSibling() )
                {
                    if ( field.getNodeType() != Node.ELEMENT_NODE )
                    {
                        continue;
                    }

                    // fill DTO
                    String text = field.getTextContent();

                    NodeList mnl = field.getChildNodes();
                    // A field counts as multi-valued when its first child node is an element. For
                    // example, <name>x</name> gives addStringTag("name", "x"), while
                    // <tags><v>a</v><v>b</v></tags> gives addMultiTag("tags", ["a", "b"]). A first
                    // child that is whitespace text makes the field single-valued, holding its
                    // whole text content.
                    boolean isMulti = false;
                    if ( mnl != null )
                    {
                        if ( mnl.item( 0 ) != null
                            && mnl.item( 0 ).getNodeType() == Node.ELEMENT_NODE )
                        {
                            isMulti = true;
                        }
                    }

                    if ( !isMulti )
                    {
                        dto.addStringTag( field.getNodeName(), text );
                    }
                    else
                    {
                        // Every child node is cast to Element here, so a multi-valued field must
                        // contain only element children, with no text between them.
                        int lenv = mnl.getLength();
                        String[] values = new String[lenv];
                        for ( int valueIdx = 0; valueIdx < lenv; valueIdx++ )
                        {
                            Element valueElem = ( Element ) mnl.item( valueIdx );
                            values[valueIdx] = valueElem.getTextContent();
                        }

                        dto.addMultiTag( field.getNodeName(), values );
                    }
                }
            }
        }

        return rsp;
    }

    /**
     * Parse a buffer request
     */
    public STLBufferRq parseBufferRq( Element bodyRootElem )
        throws Exception
    {
        // This parser records the root but does not call parseBaseRq, so query statement, dates
        // and the other base attributes are not read into the buffer request.
        lastBodyRootRq = bodyRootElem;

        STLBufferRq rq = new STLBufferRq();
        ArrayList<STLSegmentInfo> segInf = new ArrayList<STLSegmentInfo>();
        parseSegInfo( segInf, bodyRootElem );

        // loop segments
        NodeList indexes = bodyRootElem.getElementsByTagNameNS( "com:spirit:stl", "segment" );

        int iLen = indexes.getLength();
        for ( int j = 0; j < iLen; j++ )
        {
            Element e = ( Element ) indexes.item( j );

            // The bufferIDs attribute is split by SUtil.str2Array into the IDs requested for that
            // segment, paired with the parsed segment info.
            rq.add(
                new STLBufferRqSegment(
                    parseSegment( e ),
                    SUtil.str2Array( e.getAttribute( "bufferIDs" ) ) ) );
        }
        return rq;
    }

    /**
     * Parse a buffer response
     */
    public STLBufferRsp parseBufferRsp( Element bodyRootElem )
        throws Exception
    {
        // In this variant the buffer content is the text of each buffer element itself, keyed in
        // the response by its id attribute.
        STLBufferRsp rsp = new STLBufferRsp();
        parseBaseRsp( bodyRootElem, rsp );

        NodeList nl = bodyRootElem.getElementsByTagNameNS( "com:spirit:stl", "buffer" );
        int l = nl.getLength();

        for ( int i = 0; i < l; i++ )
        {
            Element e = ( Element ) nl.item( i );
            rsp.addBuffer( e.getAttribute( "id" ), new STLBuffer(
                e.getTextContent(),
                SUtil.str2Array( e.getAttribute( "metadata" ) ),
                e.getAttribute( "id" ) ) );
        }
        return rsp;
    }

    /**
     * In this variant buffer elements carry only IDs and metadata, and the content comes from
     * stlBuffers. QuareTecQueryClient.loadBuffers passes a map it fills from SOAP attachments,
     * keyed by content ID.
     */
    public STLBufferRsp parseBufferRsp( Element bodyRootElem, Map<String, String> stlBuffers )
        throws Exception
    {
        STLBufferRsp rsp = new STLBufferRsp();
        parseBaseRsp( bodyRootElem, rsp );

        NodeList nl = bodyRootElem.getElementsByTagNameNS( "com:spirit:stl", "buffer" );
        int l = nl.getLength();

        for ( int i = 0; i < l; i++ )
        {
            Element e = ( Element ) nl.item( i );

            String bufferId = e.getAttribute( "id" );
            String buffer = stlBuffers.get( bufferId );

            // A missing ID yields the fallback message instead of null, so every buffer element
            // produces an STLBuffer.
            if ( buffer == null )
            {
                buffer = MSG_NO_BUFFER_FOUND;
            }
            rsp.addBuffer( bufferId, new STLBuffer(
                buffer,
                SUtil.str2Array( e.getAttribute( "metadata" ) ),
                e.getAttribute( "id" ) ) );
        }
        return rsp;
    }

    // request part:*******************************************

    public Element lastBodyRootRq = null;

    /**
     * Written by parseBaseRsp on every response parse and read back through getLastBodyRootRsp.
     */
    public Element lastBodyRootRsp = null;

    public STLOverviewRq parseOverviewRq( Element bodyRootElem )
        throws Exception
    {
        lastBodyRootRq = bodyRootElem;

        STLOverviewRq rq = new STLOverviewRq();
        parseBaseRq( bodyRootElem, rq );

        // DOM getAttribute returns an empty string for a missing attribute, and parseBoolean maps
        // that to false. So resetPage is set on every call and is true only for the text "true",
        // ignoring case.
        String resetPage = bodyRootElem.getAttribute( "resetPage" );
        if ( resetPage != null )
        {
            rq.setResetPage( Boolean.parseBoolean( resetPage ) );
        }

        String fields = bodyRootElem.getAttribute( "fields" );
        // fields is set only when the attribute has non-blank text; otherwise the request keeps
        // its own default.
        if ( fields != null && fields.trim().length() > 0 )
        {
            rq.setFields( SUtil.str2Array( fields ) );
        }

        return rq;
    }

    public STLStatRq parseStatRq( Element bodyRootElem )
        throws Exception
    {
        lastBodyRootRq = bodyRootElem;

        STLStatRq rq = new STLStatRq();
        parseBaseRq( bodyRootElem, rq );

        String fields = bodyRootElem.getAttribute( "fields" );
        // A stat request without a fields attribute is rejected with an exception. A
        // whitespace-only value passes this check, unlike the blank test in parseOverviewRq.
        if ( fields == null || fields.length() == 0 )
        {
            throw new Exception( "Distinct query request needs at least one field" );
        }

        rq.setFields( SUtil.str2Array( fields ) );
        return rq;
    }

    public STLDistinctRq parseDistinctRq( Element bodyRootElem )
        throws Exception
    {
        lastBodyRootRq = bodyRootElem;

        STLDistinctRq rq = new STLDistinctRq();
        parseBaseRq( bodyRootElem, rq );

        // A distinct request needs a non-empty fields attribute; the value is split by
        // SUtil.str2Array into field names.
        String fields = bodyRootElem.getAttribute( "fields" );
        if ( fields == null || fields.length() == 0 )
        {
            throw new Exception( "Distinct query request needs at least one field" );
        }

        rq.setFields( SUtil.str2Array( fields ) );
        return rq;
    }

    // helper part:*******************************************

    private Element parseBaseRsp( Element bodyRootElem, STLBaseRsp rsp )
        throws Exception
    {
        // Shared first step of every response parser. It records the root, collects errors, then
        // reads optional counters from the single child element.
        lastBodyRootRsp = bodyRootElem;

        // Errors
        rsp.setErrors( parseErrorsRsp( bodyRootElem ) );

        // type
        Element type = QuareTecUtil.getSingleChildElem( bodyRootElem, true, false );

        // vistitedDocCount
        String vDocs = type.getAttribute( "visitedDocCount" );
        // visitedDocCount and duration are optional; when present they must be decimal ints, or
        // Integer.parseInt throws NumberFormatException.
        if ( vDocs != null && vDocs.length() > 0 )
        {
            rsp.setVisitedDocs( Integer.parseInt( vDocs ) );
        }

        // duration
        String duration = type.getAttribute( "duration" );
        if ( duration != null && duration.length() > 0 )
        {
            rsp.setDurationServer( Integer.parseInt( duration ) );
        }

        // The child element is returned, though the response parsers shown here ignore it and look
        // up the same child again where they need it.
        return type;
    }

    public ArrayList<STLRspError> parseErrorsRsp( Element bodyRootElem )
        throws Exception
    {
        // A null root fails with an exception instead of producing an empty error list.
        ArrayList<STLRspError> errors = new ArrayList<STLRspError>();
        if ( bodyRootElem == null )
        {
            throw new Exception( "unable to parse errors - NO body root element received" );
        }

        // loop errors
        NodeList nl = bodyRootElem.getElementsByTagNameNS( "com:spirit:stl", "Error" );
        // Error elements match at any depth below the root. Each one keeps its location, severity,
        // code and context attributes plus its text as the message.
        int len = nl.getLength();
        for ( int i = 0; i < len; i++ )
        {
            Element error = ( Element ) nl.item( i );
            errors.add( new STLRspError(
                error.getAttribute( "location" ),
                error.getAttribute( "severity" ),
                error.getAttribute( "code" ),
                error.getAttribute( "context" ),
                error.getTextContent() ) );
        }
        return errors;
    }

    public void parseSegInfo( ArrayList<STLSegmentInfo> segments, Element elem )
    {
        // loop segments
        NodeList indexes = elem.getElementsByTagNameNS( "com:spirit:stl", "segment" );

        // Segments are appended in document order and the list passed in is not cleared, so
        // calling this twice on one list duplicates entries.
        int iLen = indexes.getLength();
        for ( int j = 0; j < iLen; j++ )
        {
            segments.add( parseSegment( ( Element ) indexes.item( j ) ) );
        }
    }

    private STLSegmentInfo parseSegment( Element indexE )
    {
        // Argument order matches the STLSegmentInfo constructor: dir, index, url, creaTime,
        // startTime, endTime, name, state. Missing attributes pass empty strings.
        return new STLSegmentInfo(
            indexE.getAttribute( "dir" ),
            indexE.getAttribute( "index" ),
            indexE.getAttribute( "url" ),
            indexE.getAttribute( "creaTime" ),
            indexE.getAttribute( "startTime" ),
            indexE.getAttribute( "endTime" ),
            indexE.getAttribute( "name" ),
            indexE.getAttribute( "state" ) );
    }

    public void parseBaseRq( Element bodyRootElem, STLBaseRq rq )
    {
        // Shared by the request parsers. String attributes are copied as they are, so a missing
        // one becomes an empty string on the request.
        lastBodyRootRq = bodyRootElem;

        // query
        rq.setQuery( bodyRootElem.getAttribute( "statement" ) );

        // queryType
        rq.setQueryType( bodyRootElem.getAttribute( "Type" ) );

        // end
        rq.setEndDate( bodyRootElem.getAttribute( "endDate" ) );

        // start
        rq.setStartDate( bodyRootElem.getAttribute( "startDate" ) );

        // isStoreDate
        rq.useStoreDate( Boolean.valueOf( bodyRootElem.getAttribute( "useStoreDate" ) ).booleanValue() );

        // searcherID
        rq.setSearcherStateID( bodyRootElem.getAttribute( "searcherStateID" ) );

        // forwardEndpointDisplayName
        rq.setForwardEndpointDisplayName( bodyRootElem.getAttribute( "forwardEndpointDisplayName" ) );

        // forceRefresh
        String rs = bodyRootElem.getAttribute( "refreshSearcher" );
        // refreshSearcher and maxSegmentResults are applied only when present, leaving the
        // request's defaults otherwise. A non-numeric maxSegmentResults throws
        // NumberFormatException.
        if ( rs != null && rs.length() > 0 )
        {
            rq.setRefreshSearcher( Boolean.parseBoolean( rs ) );
        }

        // maxResults
        String mr = bodyRootElem.getAttribute( "maxSegmentResults" );
        if ( mr != null && mr.length() > 0 )
        {
            rq.setMaxResults( Integer.parseInt( mr ) );
        }

        // Segment elements below the request root are appended to the request's own segment list.
        parseSegInfo( rq.getSegments(), bodyRootElem );
    }

    public Element getLastBodyRootRq()
    {
        // Returns the root from the last request parse, or null before any.
        return lastBodyRootRq;
    }

    public Element getLastBodyRootRsp()
    {
        // Returns the root from the last response parse, or null before any.
        return lastBodyRootRsp;
    }

}
