/*
 * Serializable request holding the common search parameters: target segments, query text, start
 * and end dates as strings, query type, result limit, searcher state ID and flags for refreshing
 * the searcher and using the store date. Subclasses set queryType in their own constructors and
 * add their own fields. toString prints every field and then the segments. The segments list is
 * exposed live through getSegments, so callers such as the invalidate request add to it directly.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;
import java.util.ArrayList;

public class STLBaseRq implements Serializable
{

	private static final long serialVersionUID = 9052698703293031199L;

	public STLBaseRq()
	{
	}

	/**
	 * Field initializers run before this body, so segments is already an empty list and segInfo
	 * becomes its only element.
	 */
	public STLBaseRq(STLSegmentInfo segInfo, String query, String startDate, String endDate, String queryType,
			int maxResults, String searcherStateID, boolean refreshSearcher)
	{
		this.segments.add(segInfo);
		this.query = query;
		this.startDate = startDate;
		this.endDate = endDate;
		this.queryType = queryType;
		this.maxResults = maxResults;
		this.searcherStateID = searcherStateID;
		this.refreshSearcher = refreshSearcher;
	}

	/**
	 * Overloaded pair: the no-argument form reads the flag and the boolean form sets it; it starts
	 * as false.
	 */
	public boolean useStoreDate()
	{
		return useStoreDate;
	}

	public void useStoreDate(boolean useStoreDate)
	{
		this.useStoreDate = useStoreDate;
	}

	/**
	 * Leaves segments as the empty list from its initializer, to be filled later by a subclass or
	 * setSegments.
	 */
	public STLBaseRq(String query, String startDate, String endDate, String queryType, int maxResults,
			String searcherStateID, boolean refreshSearcher)
	{
		this.query = query;
		this.startDate = startDate;
		this.endDate = endDate;
		this.queryType = queryType;
		this.maxResults = maxResults;
		this.searcherStateID = searcherStateID;
		this.refreshSearcher = refreshSearcher;
	}

	/**
	 * Stores the caller's list itself, so changes made through either reference are seen by both.
	 */
	public STLBaseRq(ArrayList<STLSegmentInfo> segments, String query, String startDate, String endDate,
			String queryType, int maxResults, String searcherStateID, boolean refreshSearcher)
	{
		this.segments = segments;
		this.query = query;
		this.startDate = startDate;
		this.endDate = endDate;
		this.queryType = queryType;
		this.maxResults = maxResults;
		this.searcherStateID = searcherStateID;
		this.refreshSearcher = refreshSearcher;
	}

	/**
	 * Non-null after construction, but setSegments can replace it with null, which toString
	 * handles.
	 */
	protected ArrayList<STLSegmentInfo> segments = new ArrayList<STLSegmentInfo>();
	protected String query;
	protected String startDate;
	protected String endDate;
	protected String queryType;
	/**
	 * Only set through its setter; no constructor assigns it.
	 */
	protected String forwardEndpointDisplayName;
	/**
	 * The default of 100 survives only with the no-argument constructor; the other constructors
	 * overwrite it.
	 */
	protected int maxResults = 100;
	protected String searcherStateID = null;
	protected boolean refreshSearcher = false;
	protected boolean useStoreDate = false;

	public int getMaxResults()
	{
		return maxResults;
	}

	public void setMaxResults(int maxResults)
	{
		this.maxResults = maxResults;
	}

	public String getQueryType()
	{
		return queryType;
	}

	public void setQueryType(String queryType)
	{
		this.queryType = queryType;
	}

	public ArrayList<STLSegmentInfo> getSegments()
	{
		return segments;
	}

	public void setSegments(ArrayList<STLSegmentInfo> segments)
	{
		this.segments = segments;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getStartDate()
	{
		return startDate;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public String getEndDate()
	{
		return endDate;
	}

	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}

	public String getSearcherStateID()
	{
		return searcherStateID;
	}

	public void setSearcherStateID(String searcherStateID)
	{
		this.searcherStateID = searcherStateID;
	}

	public boolean isRefreshSearcher()
	{
		return refreshSearcher;
	}

	public void setRefreshSearcher(boolean refreshSearcher)
	{
		this.refreshSearcher = refreshSearcher;
	}

	public String getForwardEndpointDisplayName()
	{
		return forwardEndpointDisplayName;
	}

	public void setForwardEndpointDisplayName(String forwardEndpointDisplayName)
	{
		this.forwardEndpointDisplayName = forwardEndpointDisplayName;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("query: " + query);
		sb.append("\n");
		sb.append("startDate: " + startDate);
		sb.append("\n");
		sb.append("endDate: " + endDate);
		sb.append("\n");
		sb.append("queryType: " + queryType);
		sb.append("\n");
		sb.append("forwardEndpointDisplayName: " + forwardEndpointDisplayName);
		sb.append("\n");
		sb.append("maxResults: " + maxResults);
		sb.append("\n");
		sb.append("searcherStateID: " + searcherStateID);
		sb.append("\n");
		sb.append("refreshSearcher: " + refreshSearcher);
		sb.append("\n");
		sb.append("useStoreDate: " + useStoreDate);
		sb.append("\n");
		sb.append("segments: ");
		sb.append("\n");
		// A null or empty segment list prints the single line No Segments instead of the indented
		// entries.
		if (segments != null && !segments.isEmpty())
		{
			for (STLSegmentInfo currentSegment : segments)
			{
				sb.append("  " + currentSegment.toString());
				sb.append("\n");
			}
		} else
		{
			sb.append("No Segments");
			sb.append("\n");
		}
		return sb.toString();
	}
}
