/*
 * List request whose segments can be built from endpoint configurations; every constructor sets
 * queryType to list.
 */
package com.lanbelor.translog.query.obj;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.EndpointCfg;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.resource.endpoint.STLEndpoint;

import java.util.Map;

public class STLListIndexRq extends STLBaseRq
{

	private static final long serialVersionUID = -8793659243353454800L;

	public STLListIndexRq()
	{
		this.queryType = "list";
	}

	public STLListIndexRq(String searchStateID)
	{
		this.queryType = "list";
		setSearcherStateID(searchStateID);
	}

	public STLListIndexRq(EndpointCfg... stlOrWsEndpoint)
	{
		setIndexOrUrls(stlOrWsEndpoint);
		this.queryType = "list";
	}

	/**
	 * Replaces the current segments. A WSE gives one segment, with its CodeObject key as index
	 * name. An STLEndpoint gives one segment per indexPaths entry, built from the entry's value
	 * and key. Anything else throws and leaves the segments added so far in place. WSE is checked
	 * first, so an object of both types counts as a WSE.
	 */
	public void setIndexOrUrls(EndpointCfg[] indexOrUrls)
	{
		segments.clear();
		for (EndpointCfg s : indexOrUrls)
		{
			String indexName = null;
			if (s instanceof CodeObject)
				indexName = ((CodeObject) s).getKey();

			if (s instanceof WSE)
			{
				segments.add(new STLSegmentInfo(null, indexName, (WSE) s, null, null, null, null, null));
			} else if (s instanceof STLEndpoint)
			{
				for (Map.Entry<String, String> path : ((STLEndpoint) s).indexPaths().entrySet())
				{
					segments.add(new STLSegmentInfo(path.getValue(), path.getKey(), (String) null, null, null, null, null, null));
				}
			} else
				throw new IllegalArgumentException("Only WSE and STL are valid endpoints, received :" + s.getClass().getName()
						+ "/" + s.cfgKey());
		}
	}
}
