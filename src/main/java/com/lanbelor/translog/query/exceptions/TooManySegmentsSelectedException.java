/*
 * Checked exception whose only content is the message text given on construction.
 */
package com.lanbelor.translog.query.exceptions;

public class TooManySegmentsSelectedException extends Exception
{

	private static final long serialVersionUID = 5919648463739572440L;

	public TooManySegmentsSelectedException(String text)
	{
		super(text);
	}
}
