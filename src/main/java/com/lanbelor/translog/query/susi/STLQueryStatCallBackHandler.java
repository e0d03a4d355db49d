/*
 * Handles a SOAP statistics query. The body is parsed into a stat request, which must select at
 * least one segment. The request then receives the configured percentile tick count, has its
 * segments replaced through replaceSegmentsWse and is run by queryStat on the handler from
 * startSTLTransaction. The result element is set as the SOAP response. The parse and processing
 * phases each stop their STL log part before any failure is rethrown as SException with a code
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
import com.lanbelor.translog.query.obj.STLStatRq;

import jakarta.xml.soap.SOAPException;

import org.w3c.dom.Element;

public class STLQueryStatCallBackHandler extends STLBaseCallBackHandler {
    @Override
    public String queryType() throws CodeSystemException {
        return "stat";
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
        trans.stl().trace("start to execute message with STLQueryStatCallBackHandler, call super.execute");
        super.execute(trans);
        STLMultiIndexQueryHandler queryHandler = startSTLTransaction(trans, this.getClass(), getName());

        STLStatRq rq;
        try {
            trans.stl().trace("start to parse the stat request");
            STLQueryParser parser = new STLQueryParser();
            rq = parser.parseStatRq(trans.data().soapRqBodyRootElem());
        } catch (SOAPException e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSoap.UnableToGetRootElemFromSoapBody, trans.location(), e);
        } catch (Exception e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.UnableToParseStatRq, trans.location(), e);
        }
        trans.stl().stopActPart();

        // Checked after the parse part has been stopped, so rejecting an empty selection leaves no
        // part open.
        if (rq.getSegments().size() == 0) {
            throw new SException(SExceptionInfoSTL.NoSegmentSelected, "for statistics query", trans.location());
        }

        trans.stl().startPart(this.getClass(), "processQueryOverview");
        Element rsp;
        try {
            // Read from the handler attribute persentileTicksPerHalfDistance, with 5 passed as the
            // default; because it is set inside the try, a failure here is reported as a stat
            // processing failure.
            rq.setPersentileTicksPerHalfDistance(handler().getAttrValInt("persentileTicksPerHalfDistance", 5));
            trans.stl().trace("call the STLMultiIndexQueryHandler queryStatistics mehtod");
            replaceSegmentsWse(trans, rq);
            rsp = queryHandler.queryStat(rq);
        } catch (Throwable e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.ProcessingOfSTLQueryStatFailed, trans.location(), e);
        }
        trans.stl().stopActPart();
        setRsp(trans, rsp);
        return HandlerTerminationCondition.CONTINUE;
    }

    @Override
    public String getName() {
        return "STLQueryStatistic";
    }
}
