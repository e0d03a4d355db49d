/*
 * Distinct-values request: a base request plus the field names to collect, with queryType fixed to
 * distinct. cloneForSegment produces a copy for one segment, and toString appends the fields to
 * the base output.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;

public class STLDistinctRq extends STLBaseRq implements Serializable
{

	private static final long serialVersionUID = -8478073698942990303L;

	public STLDistinctRq()
	{
		this.queryType = "distinct";
	}

	public STLDistinctRq(String query, String startDate, String endDate, String searcherStateID,
			boolean refreshSearcher, int maxResults, String... fields)
	{
		// Whatever the base constructor stores as queryType is replaced with distinct two lines
		// below.
		super(query, startDate, endDate, query, maxResults, searcherStateID, refreshSearcher);
		this.fields = fields;
		this.queryType = "distinct";
	}

	public STLDistinctRq(STLSegmentInfo segInfo, String query, String startDate, String endDate,
			String searcherStateID, boolean refreshSearcher, int maxResults, String... fields)
	{
		super(segInfo, query, startDate, endDate, query, maxResults, searcherStateID, refreshSearcher);
		this.fields = fields;
		this.queryType = "distinct";
	}

	/**
	 * New request targeting only segInfo. It reuses the same fields array and does not carry over
	 * other segments, useStoreDate or forwardEndpointDisplayName.
	 */
	public STLDistinctRq cloneForSegment(STLSegmentInfo segInfo)
	{
		return new STLDistinctRq(segInfo, this.query, this.startDate, this.endDate, this.searcherStateID, this.refreshSearcher,
				this.maxResults, this.fields);
	}

	protected String[] fields;


	public String[] getFields()
	{
		return fields;
	}

	public void setFields(String[] fields)
	{
		this.fields = fields;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(super.toString());
		sb.append("fields: ");
		sb.append("\n");
		if (fields != null && fields.length > 0)
		{
			for (String currentField : fields)
			{
				sb.append("  " + currentField);
				sb.append("\n");
			}
		} else
		{
			sb.append("No Fields");
			sb.append("\n");
		}
		return sb.toString();
	}
}
