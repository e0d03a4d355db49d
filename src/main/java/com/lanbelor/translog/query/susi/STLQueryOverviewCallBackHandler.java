/*
 * Handles a SOAP overview query in the same order as the other query handlers. It parses the body,
 * requires at least one segment, replaces the segments through replaceSegmentsWse, runs
 * queryOverview on the handler from startSTLTransaction and sets the resulting element as the
 * response. Trace messages mark the entry, the parse and the query call. Every exit from the parse
 * and processing phases stops the active STL part before throwing, so start and stop calls stay
 * paired.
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
import com.lanbelor.translog.query.obj.STLOverviewRq;

import jakarta.xml.soap.SOAPException;

import org.w3c.dom.Element;

public class STLQueryOverviewCallBackHandler extends STLBaseCallBackHandler {
    @Override
    public String queryType() throws CodeSystemException {
        return "overview";
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
        trans.stl().trace("start to execute message with STLQueryOverviewCallBackHandler, call super.execute");
        super.execute(trans);
        STLMultiIndexQueryHandler queryHandler = startSTLTransaction(trans, this.getClass(), getName());
        STLOverviewRq rq;
        try {
            trans.stl().trace("start to parse the overview request");
            STLQueryParser parser = new STLQueryParser();
            rq = parser.parseOverviewRq(trans.data().soapRqBodyRootElem());
        } catch (SOAPException e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSoap.UnableToGetRootElemFromSoapBody, trans.location(), e);
        } catch (Exception e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.UnableToParseOverviewRq, trans.location(), e);
        }
        trans.stl().stopActPart();

        // An empty selection is rejected after the parse part has been stopped and before the
        // query part starts, so the exception leaves no part open.
        if (rq.getSegments().size() == 0) {
            throw new SException(SExceptionInfoSTL.NoSegmentSelected, "for overview query", trans.location());
        }

        trans.stl().startPart(this.getClass(), "processQueryOverview");
        Element rsp;
        try {
            trans.stl().trace("call the STLMultiIndexQueryHandler queryOverview mehtod");
            replaceSegmentsWse(trans, rq);
            rsp = queryHandler.queryOverview(rq);
        } catch (Throwable e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.ProcessingOfSTLQueryOverviewFailed, trans.location(), e);
        }
        trans.stl().stopActPart();
        setRsp(trans, rsp);
        return HandlerTerminationCondition.CONTINUE;
    }

    @Override
    public String getName() {
        return "STLQueryOverview";
    }
}
