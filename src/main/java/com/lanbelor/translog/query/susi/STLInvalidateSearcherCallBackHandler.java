/*
 * Serves "invalidateSearcher" SOAP requests. It parses the request from the SOAP body and falls
 * back to every configured index when the request names no segments. It then replaces the
 * segments' WSE and passes the request to the query handler, whose result becomes the SOAP
 * response. Parsing runs inside the log part that startSTLTransaction leaves open, so every path
 * out of it, success or error, calls stopActPart before the processing part starts.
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
import com.lanbelor.translog.query.obj.STLInvalidateSearcherRq;

import jakarta.xml.soap.SOAPException;

import org.w3c.dom.Element;

public class STLInvalidateSearcherCallBackHandler extends STLBaseCallBackHandler{


    @Override
    public String queryType() throws CodeSystemException {
        // Query type name this handler answers to.
        return "invalidateSearcher";
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
        Element rsp;
        // setup an init the STL
        super.execute(trans);
        // setup the query handler - this is depending to the search type
        STLMultiIndexQueryHandler queryHandler=startSTLTransaction(trans, this.getClass(),getName());
        
        STLInvalidateSearcherRq rq;
        try{
            rq=new STLQueryParser().parseInvalidateSearcherRq(trans.data().soapRqBodyRootElem());
            // if no segements given - search in all configured
            if(rq.getSegments().size()==0){
                // Rebuilding the request over the configured indexes would drop the searcher state
                // ID, so it is saved here and set back on the new request.
                String searcherID=rq.getSearcherStateID();
                rq=new STLInvalidateSearcherRq(this.getConfiguredIndexes(trans));
                rq.setSearcherStateID(searcherID);
            }
            
        }catch(SOAPException e){
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSoap.UnableToGetRootElemFromSoapBody,trans.location(),e);
        }catch(Exception e){
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.UnableToParseInvalidateSearcherRq,trans.location(),e);
        }
        trans.stl().stopActPart();
        /*
         * process the invalidateSearcherRq here
         */
        trans.stl().startPart(this.getClass(),"processInvalidateSearcher");
        try{
            this.replaceSegmentsWse(trans, rq);
            rsp=queryHandler.invalidateSearcher(rq);
        }catch(Throwable e){
            trans.stl().stopActPart();
            throw new SException(SExceptionInfoSTL.ProcessingOfSTLInvalidateSearcherFailed, trans.location(), e);
        }
        trans.stl().stopActPart();
        // set the Rsp
        this.setRsp(trans, rsp);
        // continue to other handler
        return HandlerTerminationCondition.CONTINUE;
    }
    
    @Override
    public String getName(){
        return "STLInvalidateSearcher";
    }

}
