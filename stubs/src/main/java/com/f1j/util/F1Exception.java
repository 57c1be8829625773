/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the engine's checked exception. */
package com.f1j.util;

/**
 * Checked exception of the spreadsheet engine; the description is the message.
 */
public class F1Exception extends Exception
{
	private static final long serialVersionUID = 1L;

	public F1Exception( String description )
	{
		super( description );
	}

	public F1Exception( String description, Throwable cause )
	{
		super( description, cause );
	}

	/**
	 * @return the description of the error
	 */
	public String getDescription( )
	{
		return getMessage( );
	}
}
