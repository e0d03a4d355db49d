/*
 * Handles a SOAP loadbuffer request. It parses the body into an STLBufferRq and rejects a request
 * that selects no segments. It then passes the request's segment infos to replaceSegmentsWse, has
 * the multi-index query handler load the buffers and gather attachments, and sends the returned
 * element together with those attachments as the SOAP response.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSTL;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.query.STLMultiIndexQueryHandler;
import com.lanbelor.translog.query.STLQueryParser;
import com.lanbelor.translog.query.obj.STLBufferRq;
import com.lanbelor.translog.query.obj.STLBufferRqSegment;
import com.lanbelor.translog.query.obj.STLSegmentInfo;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.soap.SOAPException;

import org.w3c.dom.Element;

/**
 * In einem Loadbuffer Request wird angefragt, mehrere Log-Segmente eines oder
 * mehrerer Indexes in den Zwischenpuffer des STL-Dienstes zu laden.
 */
public class STLloadBufferCallBackHandler extends STLBaseCallBackHandler {

    @Override
    public String queryType() throws CodeSystemException {
        // Query type that this handler reports for loadbuffer requests.
        return "loadbuffer";
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
        super.execute(trans);
        // The query handler is created before parsing and is used later for loadBuffer.
        STLMultiIndexQueryHandler queryHandler = this.startSTLTransaction(trans, this.getClass(), this.getName());
        // parse STLBufferRQ
        STLBufferRq rq = null;
        try {
            // A SOAPException while reading the body root becomes UnableToGetRootElemFromSoapBody;
            // any other parse failure becomes UnableToParseLoadBufferRq.
            rq = new STLQueryParser().parseBufferRq(trans.data().soapRqBodyRootElem());
        }
        catch (SOAPException e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSoap.UnableToGetRootElemFromSoapBody, trans.location(), e);
        }
        catch (Exception e) {
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.UnableToParseLoadBufferRq, trans.location(), e);
        }
        trans.stl().stopActPart();
        // check if something is selected
        if (rq.size() == 0) {
            // Thrown before the processLoadBuffer part is opened, so no part needs closing on this
            // path.
            throw new SException(SExceptionInfoSTL.NoSegmentSelected, "for load buffer", trans.location());
        }
        trans.stl().startPart(this.getClass(), "processLoadBuffer");
        // start to load buffers
        List<SoapAttachment> soapAttachments = new ArrayList<>();
        Element rsp = null;
        try {
			// replaceSegmentsWse runs before loadBuffer. Any Throwable from either call, Errors
			// included, is wrapped as ProcessingOfSTLLoadBufferFailed.
			replaceSegmentsWse(trans, rq);
			// loadBuffer fills soapAttachments, which createSetSoapRsp then sends together with
			// rsp.
			rsp = queryHandler.loadBuffer(rq, soapAttachments);
		} catch (Throwable e) {
			trans.stl().stopActPart();
			throw new SException(SExceptionInfoSTL.ProcessingOfSTLLoadBufferFailed, trans.location(), e);
		}
        // stop processing load buffer
        trans.stl().stopActPart();

        // start creation of soap-response
        trans.stl().startPart(this.getClass(), "create response with attachment");
		trans.stl().debug("SoapAttachment size: " + soapAttachments.size());

        trans.data().createSetSoapRsp(rsp, trans.stl(), soapAttachments);
        // stop creation of soap-response
        trans.stl().stopActPart();
        return HandlerTerminationCondition.CONTINUE;
    }

    @Override
    public String getName() {
        // Name passed to startSTLTransaction in execute.
        return "STLLoadBuffer";
    }

    /**
     * Copies each request segment's info, in request order, into a list for the list-taking
     * replaceSegmentsWse overload; a null or empty request does nothing.
     */
    protected void replaceSegmentsWse(final SusiSoapTransactionInstance trans,
			final STLBufferRq rq) throws SException, Exception {

		if(rq != null && !rq.isEmpty()) {
			final List<STLSegmentInfo> collectedSegmentInfos = new ArrayList<>(rq.size());
			for (final STLBufferRqSegment currentBufferRqSegment : rq) {
				collectedSegmentInfos.add(currentBufferRqSegment.getSegmentInfo());
			}
			
			this.replaceSegmentsWse(trans, collectedSegmentInfos);
		}
	}
}
