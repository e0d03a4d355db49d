package com.lanbelor.translog.query;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.susi.soap.msg.AttachmentStreamHandler;
import com.lanbelor.translog.query.obj.STLBufferRq;
import com.lanbelor.translog.query.obj.STLBufferRsp;
import com.lanbelor.translog.query.obj.STLDistinctRq;
import com.lanbelor.translog.query.obj.STLDistinctRsp;
import com.lanbelor.translog.query.obj.STLInvalidateSearcherRq;
import com.lanbelor.translog.query.obj.STLInvalidateSearcherRsp;
import com.lanbelor.translog.query.obj.STLListIndexRq;
import com.lanbelor.translog.query.obj.STLListIndexRsp;
import com.lanbelor.translog.query.obj.STLOverviewRq;
import com.lanbelor.translog.query.obj.STLOverviewRsp;
import com.lanbelor.translog.query.obj.STLStatRq;
import com.lanbelor.translog.query.obj.STLStatRsp;
import com.lanbelor.translog.soap.QuareTec;
import com.lanbelor.translog.soap.QuareTecUtil;

import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends requests built by STLQueryBuilder over SOAP and parses the replies with STLQueryParser.
 * Each client owns one builder and one parser, so the parser's last-root fields reflect this
 * client's latest call.
 */
public class QuareTecQueryClient extends SusiSoapClient
{

    /**
     * @param wse
     *            the webservice endpoint connecting to
     * @param assertions
     *            the ws-security assertions
     * @param log
     *            the log
     * @throws SException
     */
    public QuareTecQueryClient( WSE wse, Element[] assertions, QuareTec log )
        throws SException
    {
        super( wse, assertions, log );
    }

    private STLQueryBuilder builder = new STLQueryBuilder();

    private STLQueryParser parser = new STLQueryParser();

    /**
     * STLListIndexRsp
     * <p>
     * listSegments.
     * </p>
     * 
     * @param rq
     *            a {@link com.lanbelor.translog.query.obj.STLListIndexRq} object.
     * @param log
     *            a {@link com.lanbelor.translog.soap.QuareTec} object.
     * @return a {@link com.lanbelor.translog.query.obj.STLListIndexRsp} object.
     * @throws java.lang.Exception
     *             if any.
     */
    public STLListIndexRsp listSegments( STLListIndexRq rq, QuareTec log )
        throws Exception
    {
        // The log part is stopped in finally, so it is closed whether parsing succeeds or throws.
        log.startPart( getClass(), "listSegments" );
        try
        {
            log.info( "start to listSegments from url :" + wse() );
            return parser.parseListRsp(
                QuareTecUtil.getBodyRootElem(
                    handleSoap(
                        log,
                        builder.buildListRq( rq ) ) ) );
        }
        finally
        {
            log.debug( "listSegments finished" );
            log.stopActPart();
        }
    }

    /**
     * STLInvalidateSearcherRsp
     * <p>
     * invalidateSearcher.
     * </p>
     * 
     * @param rq
     *            a {@link com.lanbelor.translog.query.obj.STLInvalidateSearcherRq} object.
     * @param log
     *            a {@link com.lanbelor.translog.soap.QuareTec} object.
     * @return a {@link com.lanbelor.translog.query.obj.STLInvalidateSearcherRsp} object.
     * @throws java.lang.Exception
     *             if any.
     */
    public STLInvalidateSearcherRsp invalidateSearcher( STLInvalidateSearcherRq rq, QuareTec log )
        throws Exception
    {
        log.startPart( getClass(), "STLInvalidateSearcherRsp" );
        try
        {
            log.info( "start to invalidateSearcher to url :" + wse() );
            return parser.parseInvalidateSearcherRsp(
                QuareTecUtil.getBodyRootElem(
                    handleSoap(
                        log,
                        builder.buildInvalidateSearcherRq( rq ) ) ) );
        }
        finally
        {
            log.debug( "invalidateSearcher finished" );
            log.stopActPart();
        }
    }

    /**
     * queryDistinct.
     * 
     * @param rq
     *            a {@link com.lanbelor.translog.query.obj.STLDistinctRq} object.
     * @param log
     *            a {@link com.lanbelor.translog.soap.QuareTec} object.
     * @return a {@link com.lanbelor.translog.query.obj.STLDistinctRsp} object.
     * @throws java.lang.Exception
     *             if any.
     */
    public STLDistinctRsp queryDistinct( STLDistinctRq rq, QuareTec log )
        throws Exception
    {
        log.startPart( getClass(), "queryDistinct" );
        try
        {
            log.info( "start to queryDistinct from url :" + wse() );
            return parser.parseDistinctRsp(
                QuareTecUtil.getBodyRootElem(
                    handleSoap(
                        log,
                        builder.buildDistinctRq( rq ) ) ) );
        }
        finally
        {
            log.debug( "queryDistinct finished" );
            log.stopActPart();
        }
    }

    /**
     * queryStatistic.
     * 
     * @param rq
     *            a {@link com.lanbelor.translog.query.obj.STLStatRq} object.
     * @param log
     *            a {@link com.lanbelor.translog.soap.QuareTec} object.
     * @return a {@link com.lanbelor.translog.query.obj.STLStatRsp} object.
     * @throws java.lang.Exception
     *             if any.
     */
    public STLStatRsp queryStatistic( STLStatRq rq, QuareTec log )
        throws Exception
    {
        log.startPart( getClass(), "queryStatistic" );
        try
        {
            log.info( "start to queryStatistic from url :" + wse() );
            return parser.parseStatRsp(
                QuareTecUtil.getBodyRootElem(
                    handleSoap(
                        log,
                        builder.buildStatRq( rq ) ) ) );
        }
        finally
        {
            log.debug( "queryStatistic finished" );
            log.stopActPart();
        }
    }

    /**
     * queryOverview.
     * 
     * @param rq
     *            a {@link com.lanbelor.translog.query.obj.STLOverviewRq} object.
     * @param log
     *            a {@link com.lanbelor.translog.soap.QuareTec} object.
     * @return a {@link com.lanbelor.translog.query.obj.STLOverviewRsp} object.
     * @throws java.lang.Exception
     *             if any.
     */
    public STLOverviewRsp queryOverview( STLOverviewRq rq, QuareTec log )
        throws Exception
    {
        log.startPart( getClass(), "queryOverview" );
        try
        {
            log.info( "start to queryOverview from url :" + wse() );
            return parser.parseOverviewRsp(
                QuareTecUtil.getBodyRootElem(
                    handleSoap(
                        log,
                        builder.buildOverviewRq( rq ) ) ) );
        }
        finally
        {
            log.debug( "queryOverview finished" );
            log.stopActPart();
        }
    }

    /**
     * Attachment contents keyed by attachment content ID. Entries are only added or overwritten,
     * never removed, so buffers from earlier loadBuffers calls stay available to later ones.
     */
    private Map<String, String> stlBufferMap = new HashMap<String, String>();

    /**
     * loadBuffers.
     * 
     * @param rq
     *            a {@link com.lanbelor.translog.query.obj.STLBufferRq} object.
     * @param log
     *            a {@link com.lanbelor.translog.soap.QuareTec} object.
     * @return a {@link com.lanbelor.translog.query.obj.STLBufferRsp} object.
     * @throws java.lang.Exception
     *             if any.
     */
    public STLBufferRsp loadBuffers( STLBufferRq rq, QuareTec log )
        throws Exception
    {

        // The handler is installed before the request is sent, so attachments arriving with the
        // response are captured. Each call replaces the previous handler. Each attachment is held
        // fully in memory.
        setAttachmentStreamHandler( new AttachmentStreamHandler()
        {
            @Override
            public OutputStream startStreamAttachment( SOAPMessage soap, Map<String, String> attachHeaders,
                            String contentID )
                throws Exception
            {
                return new ByteArrayOutputStream();
            }

            @Override
            public void errorStreamAttachment( SOAPMessage soap, Map<String, String> attachHeaders,
                            OutputStream out, String contentID, Exception e )
                throws Exception
            {
                // A failed attachment is only printed. If it never reaches endStreamAttachment,
                // its id has no map entry and the parser substitutes MSG_NO_BUFFER_FOUND.
                e.printStackTrace();
            }

            @Override
            public void endStreamAttachment( SOAPMessage soap, Map<String, String> attachHeaders,
                            OutputStream out, String contentID )
                throws Exception
            {
                // The cast holds because startStreamAttachment always returns a
                // ByteArrayOutputStream. Bytes are decoded as UTF-8.
                String bufferAsString = ( ( ByteArrayOutputStream ) out )
                                .toString( "UTF-8" );
                // The content ID must equal the id attribute of the matching buffer element,
                // because parseBufferRsp looks buffers up by that id.
                stlBufferMap.put( contentID, bufferAsString );
            }
        } );

        log.startPart( getClass(), "loadBuffers" );

        try
        {
            log.info( "start to loadBuffers from url :" + wse() );

            // The map is read after handleSoap returns, so attachments have to be fully handled by
            // then to be found.
            return parser.parseBufferRsp(
                QuareTecUtil.getBodyRootElem(
                    handleSoap(
                        log,
                        builder.buildBufferRq( rq ) ) ), stlBufferMap );
        }
        finally
        {
            log.debug( "loadBuffers finished" );
            log.stopActPart();
        }
    }

    /**
     * <p>
     * handleSoap.
     * </p>
     * 
     * @param doc
     *            a {@link org.w3c.dom.Document} object.
     * @return a {@link jakarta.xml.soap.SOAPMessage} object.
     * @throws java.lang.Exception
     *             if any.
     */
    private SOAPMessage handleSoap(QuareTec log, Document doc)
        throws Exception
    {
        // All query kinds are sent under this same name. They differ only in the document produced
        // by the builder.
        return processSoap( doc.getDocumentElement(), "com:spirit:stl:STLQueryRq" ).soap();
    }

    /**
     * <p>
     * Getter for the field <code>builder</code>.
     * </p>
     * 
     * @return the builder
     */
    public STLQueryBuilder getBuilder()
    {
        return builder;
    }

    /**
     * <p>
     * Getter for the field <code>parser</code>.
     * </p>
     * 
     * @return the parser
     */
    public STLQueryParser getParser()
    {
        return parser;
    }

}
