/*
 * Serializable base for responses, holding client and server durations, the visited document
 * count, the request URI and a list of partial errors. Success is judged only from that error
 * list. toStringBaseRsp builds a shared header that subclasses extend with their own data.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;
import java.util.ArrayList;

public class STLBaseRsp implements Serializable
{

	private static final long serialVersionUID = -6335724991862747314L;
	protected long durationServer;
	protected long durationClient;
	protected int visitedDocs;
	protected ArrayList<STLRspError> partialErrors = new ArrayList<STLRspError>();
	protected String rqUri = null;

	public String getRqUri()
	{
		return rqUri;
	}

	public void setRqUri(String rqUri)
	{
		this.rqUri = rqUri;
	}

	public long getDurationServer()
	{
		return durationServer;
	}

	public void setDurationServer(long durationServer)
	{
		this.durationServer = durationServer;
	}

	public long getDurationClient()
	{
		return durationClient;
	}

	public void setDurationClient(long durationClient)
	{
		this.durationClient = durationClient;
	}

	public int getVisitedDocs()
	{
		return visitedDocs;
	}

	public void setVisitedDocs(int visitedDocs)
	{
		this.visitedDocs = visitedDocs;
	}

	public ArrayList<STLRspError> getErrors()
	{
		return partialErrors;
	}

	public void setErrors(ArrayList<STLRspError> partialErrors)
	{
		this.partialErrors = partialErrors;
	}

	/**
	 * True when the error list is null or empty, so a single partial error already marks the
	 * response as failed.
	 */
	public boolean isSuccess()
	{
		return partialErrors == null || partialErrors.size() == 0;
	}

	public boolean hasError()
	{
		return !isSuccess();
	}

	/**
	 * Returns the builder rather than a string so subclasses can append their data after the
	 * ResponseData marker; clazz supplies the heading name.
	 */
	public StringBuilder toStringBaseRsp(Class<?> clazz)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("*** " + clazz.getName() + " ***\n");
		sb.append("\n");

		sb.append("durationClient: " + getDurationClient() + "\n");
		sb.append("durationServer: " + getDurationServer() + "\n");
		sb.append("rqUri: " + getRqUri() + "\n");
		sb.append("isSuccess: " + isSuccess() + "\n");
		// Prints the count as 0 when the list is null; two errors give hasError: true(2).
		sb.append("hasError: " + hasError() + "(" + (getErrors() != null ? getErrors().size() : 0) + ")\n");
		sb.append("visitedDocs: " + getVisitedDocs() + "\n");

		sb.append("\n");
		sb.append("\n-- ResponseData --\n");
		return sb;
	}

}
