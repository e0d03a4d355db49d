/*
 * Base for SOAP callback handlers that serve STL query requests: a subclass names the Type
 * attribute it accepts via queryType, and filterData admits only SOAP requests whose body root
 * element carries that value. Helpers start the STL part and build a multi-index query handler
 * bound to the request URL and the service's thread pool. They also set the SOAP response, read
 * the configured Indexes resource as endpoints, and point incoming segments at the configured WSE
 * whose URL matches theirs. execute only reads the concurrency setting once and lets the chain
 * continue.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.EndpointCfg;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSTL;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBackUniqueOnStep;
import com.lanbelor.susi.core.service.threadpool.SusiThreadPool;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.query.STLMultiIndexQueryHandler;
import com.lanbelor.translog.query.obj.STLBaseRq;
import com.lanbelor.translog.query.obj.STLSegmentInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * this class is a helper class for {@link SusiHandlerExecutionCallBackUniqueOnStep} implementations
 */
public abstract class STLBaseCallBackHandler extends SusiHandlerExecutionCallBackUniqueOnStep<SusiSoapTransactionInstance>
{
	/**
	 * The request's Type attribute must equal this value for filterData to accept the request.
	 */
	public abstract String queryType() throws CodeSystemException;
	
	/**
	 * Shared filter that picks the WSE objects out of the Indexes resource.
	 */
	protected static COBIteratorFilterClass COB_ITERATOR_FILTER_WSE = new COBIteratorFilterClass(WSE.class);
	
	/**
	 * -1 means not yet read; execute loads the value once from the handler attribute, with a
	 * default of 10, and reuses it on later calls.
	 */
	private int maxConurrentThreads = -1;
	
	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException
	{
		if (maxConurrentThreads == -1){maxConurrentThreads = handler().getAttrValInt("maxConurrentThreads", 10);}
		trans.stl().trace("use maxConurrentThreads :"+maxConurrentThreads);
		
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * accepts only soap requests whose body root element has the Type attribute of {@link #queryType()}
	 */
	public boolean filterData(SusiTransactionData data, STL stl) throws CodeSystemException
	{
		try
		{
			// data is cast to SOAP transaction data; an SException raised while reading the body
			// comes out as a CodeSystemException.
			return queryType().equals(((SusiSoapTransactionData)data).soapRqBodyRootElem().getAttribute("Type"));
		}
		catch(SException e)
		{
			throw new CodeSystemException(e);
		}
	}
	
	/**
	 * performs startup stuff like starting the stl part and creates the query handler
	 * @param trans	   used to init stl 
	 * @param c		   used to init stl 
	 * @param ident	   used to describe started stl transaction
	 */
	protected STLMultiIndexQueryHandler startSTLTransaction(SusiSoapTransactionInstance trans, Class<?> c, String ident) throws SException
	{
		trans.stl().info("start to process "+ident);
		
		// The parseSoapRequest part started here is still open on return; getConfiguredIndexes
		// stops it on its failure path.
		trans.stl().startPart(c, "parseSoapRequest");
		if(trans.stl().shouldLog().trace()){trans.stl().trace("startSTLTransaction and init STLMultiIndexQueryHandler for class :"+c.getName());}
		
		// get threadpool
		SusiThreadPool threadPool;
		try
		{
			// The thread pool is looked up as a single child of the service filter; a null result
			// gives the query handler a null pool.
			threadPool = (SusiThreadPool)trans.service().filter().singleChildObject(SusiThreadPool.class, true);
		}
		catch (CodeSystemException e)
		{
			// A lookup error is reported as an unreadable ThreadPool config entry.
			throw new SException(SExceptionInfo.UnableToAccessConfigEntry, "for key 'ThreadPool'", trans.location());
		}
		
		return new STLMultiIndexQueryHandler(trans.data().httpRqContent().getRequestURL(), trans.stl(), threadPool != null ? threadPool.getPool() : null);
	}
	
	protected void setRsp(SusiSoapTransactionInstance trans, Element rsp) throws SException
	{
		trans.data().createSetSoapRsp(rsp, trans.stl());
	}

	/**
	 * retrives the indexes configured for the service and returns them as endpoints
	 * 
	 * @param trans
	 * @return
	 * @throws Exception
	 * @throws SException
	 */
	@SuppressWarnings("unchecked")
	protected EndpointCfg[] getConfiguredIndexes(SusiSoapTransactionInstance trans) throws Exception, SException
	{
		// set configured indexes
		SusiResource indexes;
		try
		{
			// Each child of the Indexes resource is copied by SUtil.copy into an array sized to
			// the child count.
			indexes					= trans.service().filter().resource("Indexes");
			
			List<CodeObject>ctnrs 	= indexes.iteratorChilds().getList();
			EndpointCfg[]  endpoints= new EndpointCfg[ctnrs.size()];
			SUtil.copy(ctnrs, endpoints);
			
			trans.stl().info("NO indexes received in request, use configured indexes - found :"+endpoints.length);
			
			return endpoints;
		}
		catch (CodeSystemException e)
		{
			// Closes the part opened by startSTLTransaction before raising the configuration
			// error.
			trans.stl().stopActPart();
			throw new SException(SExceptionInfoSTL.UnableToGetIndexListConfiguration, trans.location(), e);
		}
	}
	
	/**
	 * replaces indexUrl of incoming segments with related {@link WSE}'s of the configured Indexes
	 * 
	 * @param trans
	 * @param rq
	 * @throws Exception
	 */
	protected void replaceSegmentsWse(SusiSoapTransactionInstance trans, STLBaseRq rq) throws Exception, SException
	{
		// Applies the replacement to the request's segment list.
		replaceSegmentsWse(trans, rq.getSegments());
	}

	/**
	 * replaces indexUrl of incoming segments with related {@link WSE}'s of the configured Indexes
	 * 
	 * @param trans
	 * @param segmentInfos
	 * @throws Exception
	 */
	protected void replaceSegmentsWse(SusiSoapTransactionInstance trans, List<STLSegmentInfo> segmentInfos) throws Exception, SException
	{
		try
		{
			STL stl = trans.stl();
			
			if (stl.shouldLogInfo()) {stl.info("Replace IndexUrls of given SegmentInfos with configured WSEs");}
			
			// With a null or empty list there is nothing to replace, and the configuration is not
			// read.
			if (segmentInfos == null || segmentInfos.isEmpty())
			{
				if (stl.shouldLogInfo()) {stl.info("Having no SegmentInfos -> do nothing");}
				return;
			}
			else
			{
				if (stl.shouldLogInfo()) {stl.info("Having '"+ segmentInfos.size() + "' SegmentInfos");}
				
				if (stl.shouldLogDebug()) {stl.debug("Get all WSEs of configured Indexes");}
				
				// get configured Indexes
				SusiResource indexes = trans.service().filter().resource("Indexes");
				if (indexes == null)
				{
					if (stl.shouldLogInfo()) {stl.info("No configured Indexes -> do nothing");}
					return;
				}
				else
				{
					// get all configured WSE of Indexes
					List<WSE> configuredWses = new ArrayList<WSE>(0);
					// findObjects fills configuredWses with the WSE objects that the shared filter
					// selects.
					indexes.findObjects(COB_ITERATOR_FILTER_WSE, configuredWses, true);
					
					if (stl.shouldLogInfo()) {stl.info("Having '"+ configuredWses.size() + "' configured WSE(s)");}
					
					if (configuredWses == null || configuredWses.isEmpty())
					{
						if (stl.shouldLogInfo()) {stl.info("Having no configured WSEs -> do nothing");}
						return;
					}
					else
					{
						if (stl.shouldLogDebug()) {stl.debug("Go through all SegmentInfos");}
						
						// go through each SegmentInfo
						for (STLSegmentInfo currentSegmentInfo : segmentInfos)
						{
							String indexUrl = currentSegmentInfo.getIndexUrl();
							
							if (stl.shouldLogDebug()) {stl.debug("Current SegmentInfo has IndexUrl '" + indexUrl + "'");}
							
							// A segment with a null or blank index URL keeps its endpoint.
							if (indexUrl == null || indexUrl.trim().isEmpty()) { continue; }
							
							// go through all configured WSEs
							boolean found = false;
							
							if (stl.shouldLogDebug()) {stl.debug("Go through all configured WSEs");}
							
							for (WSE currentWse : configuredWses)
							{
								String wseUrl = currentWse.url();
								
								if (stl.shouldLogDebug()) {stl.debug("Current WSE has URL '" + wseUrl + "'");}
								
								if (stl.shouldLogDebug()) {stl.debug("Check IndexUrl '" + indexUrl + "' == '" + wseUrl + "' WSE");}
								
								// The match is an exact string comparison, so URLs that differ in
								// case or in a trailing slash do not match.
								if (! indexUrl.equals(wseUrl)) {continue;}
								
								// found WSE for current SegmentInfo
								found = true;
								
								if (stl.shouldLogInfo()) { stl.info("Found WSE '" + currentWse + "' for SegmentInfo '" + currentSegmentInfo +"'"); }
								
								if (stl.shouldLogDebug()) {stl.debug("Replace current WSE of SegmentInfo with the configured found one");}
								
								// replace WSE per reference
								currentSegmentInfo.setIndexEndpoint(currentWse);
								break;
							}
							if (found == false)
							{
								// A segment with no match keeps its original endpoint; this is
								// only logged.
								if (stl.shouldLogInfo()) {stl.info("Did not find WSE for SegmentInfo: '" + currentSegmentInfo + "'");}
							}
						}
					}
				}
			}
		}
		catch (CodeSystemException e)
		{
			// Configuration errors become an SException; any other exception propagates unchanged.
			throw new SException(SExceptionInfoSTL.UnableToGetIndexListConfiguration, trans.location(), e);
		}
	}
	
	public String getName() 
	{
		return "STLBaseCallBack";
	}
}
