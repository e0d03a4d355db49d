/*
 * Answers a SOAP list request with the index segments of the transaction log. The request body is
 * parsed into a list request. When it names no segments, it is rebuilt from the configured indexes
 * and keeps its forward endpoint display name. The query handler returned by startSTLTransaction
 * then lists the segments, and the resulting element is set as the SOAP response. Each phase stops
 * its STL log part on success and on error, and errors are rethrown as SException with a code
 * naming the phase.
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
import com.lanbelor.translog.query.obj.STLListIndexRq;

import jakarta.xml.soap.SOAPException;

import org.w3c.dom.Element;

public class STLListIndexesCallBackHandler extends STLBaseCallBackHandler {

    @Override
    public String queryType() throws CodeSystemException {
        return "list";
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
        super.execute(trans);
        // No part is started between this call and the parse, so the stopActPart calls after
        // parsing close whatever part is active once this call returns.
        STLMultiIndexQueryHandler queryHandler = startSTLTransaction(trans, this.getClass(), getName());
        STLListIndexRq rq;
        try {
            STLQueryParser parser = new STLQueryParser();
            rq = parser.parseListRq(trans.data().soapRqBodyRootElem());

            String forwardEndpointDisplayName = rq.getForwardEndpointDisplayName();
            // no segments requested: list all configured indexes
            if (rq.getSegments().size() == 0) {
                // The new request carries only the configured indexes, so the display name read
                // from the parsed request has to be set on it again.
                rq = new STLListIndexRq(getConfiguredIndexes(trans));
                rq.setForwardEndpointDisplayName(forwardEndpointDisplayName);
            }
            // Runs for both paths, so the query handler always uses the display name taken from
            // the request.
            queryHandler.setCustomEndpointDisplayName(forwardEndpointDisplayName);
        } catch (SOAPException e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSoap.UnableToGetRootElemFromSoapBody, trans.location(), e);
        } catch (Exception e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.UnableToParseListRq, trans.location(), e);
        }
        trans.stl().stopActPart();

        trans.stl().startPart(this.getClass(), "processListSegments");
        Element rsp;
        try {
            rsp = queryHandler.listSegments(rq);
        } catch (Throwable e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.ProcessingOfSTLListFailed, trans.location(), e);
        }
        trans.stl().stopActPart();

        setRsp(trans, rsp);
        return HandlerTerminationCondition.CONTINUE;
    }


    @Override
    public String getName() {
        return "ListSTLIndexes";
    }

}
