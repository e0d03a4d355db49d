/*
 * Handles a SOAP distinct query. It parses the body into a distinct request and rejects it when no
 * segment is selected. It then rewrites the request's segments with replaceSegmentsWse and runs it
 * on the query handler from startSTLTransaction, setting the resulting element as the SOAP
 * response. The parse and processing phases each stop their STL log part on both success and
 * failure, and failures are rethrown as SException with a code naming the phase.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSTL;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.query.STLMultiIndexQueryHandler;
import com.lanbelor.translog.query.STLQueryParser;
import com.lanbelor.translog.query.obj.STLDistinctRq;

import jakarta.xml.soap.SOAPException;

import org.w3c.dom.Element;

public class STLQueryDistinctCallBackHandler extends STLBaseCallBackHandler {
    @Override
    public String queryType() throws CodeSystemException {
        return "distinct";
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
        super.execute(trans);
        STLMultiIndexQueryHandler queryHandler = startSTLTransaction(trans, this.getClass(), getName());
        STLDistinctRq rq;
        try {
            STLQueryParser parser = new STLQueryParser();
            rq = parser.parseDistinctRq(trans.data().soapRqBodyRootElem());
        } catch (SOAPException e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSoap.UnableToGetRootElemFromSoapBody, trans.location(), e);
        } catch (Exception e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.UnableToParseDistinctRq, trans.location(), e);
        }
        trans.stl().stopActPart();
        // Unlike the list handler, an empty segment selection is an error here; the check runs
        // after the parse part is stopped, so the exception leaves no part open.
        if (rq.getSegments().size() == 0) {
            throw new SException(SExceptionInfoSTL.NoSegmentSelected, "for distinct query", trans.location());
        }

        trans.stl().startPart(this.getClass(), "processQueryDistinct");
        Element rsp;
        try {
            // Segments are replaced inside the try, before the query runs, so a failure while
            // replacing them is reported as a distinct processing failure.
            replaceSegmentsWse(trans, rq);
            rsp = queryHandler.queryDistinct(rq);
        } catch (Throwable e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.ProcessingOfSTLQueryDistinctFailed, trans.location(), e);
        }
        trans.stl().stopActPart();

        setRsp(trans, rsp);
        return HandlerTerminationCondition.CONTINUE;
    }

    @Override
    public String getName() {
        return "STLQueryDistinct";
    }
}
