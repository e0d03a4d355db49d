/*
 * Request to invalidate searchers that reuses the list request's segment handling. Each
 * constructor first runs a parent constructor that sets queryType to list, and then overrides it.
 */
package com.lanbelor.translog.query.obj;

import com.lanbelor.config.interfaces.EndpointCfg;

public class STLInvalidateSearcherRq extends STLListIndexRq
{

	private static final long serialVersionUID = -8793659243353454800L;

	public STLInvalidateSearcherRq()
	{
		super();
		this.queryType = "invalidateSearcher";
	}

	public STLInvalidateSearcherRq(STLSegmentInfo seg)
	{
		super();
		this.queryType = "invalidateSearcher";
		getSegments().add(seg);
	}

	public STLInvalidateSearcherRq(EndpointCfg... stlOrWsEndpoint)
	{
		super(stlOrWsEndpoint);
		this.queryType = "invalidateSearcher";
	}
}
