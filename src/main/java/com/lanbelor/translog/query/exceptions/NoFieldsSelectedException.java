/*
 * Checked exception that carries only a message text, with no cause or other state.
 */
package com.lanbelor.translog.query.exceptions;

public class NoFieldsSelectedException extends Exception
{

	private static final long serialVersionUID = 5919648463739572440L;

	public NoFieldsSelectedException(String text)
	{
		super(text);
	}
}
