/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a subclass of F1Exception. */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

public class InvalidArgumentException extends F1Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException( String description )
	{
		super( description );
	}
}
