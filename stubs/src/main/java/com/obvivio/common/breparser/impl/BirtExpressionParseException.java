/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): the checked exception of a parse failure. */
package com.obvivio.common.breparser.impl;

/**
 * Thrown when an expression text is not valid in the grammar the parser knows. Callers wrap it in a
 * BirtException.
 */
public class BirtExpressionParseException extends Exception
{

	private static final long serialVersionUID = 1L;

	public BirtExpressionParseException( String message )
	{
		super( message );
	}
}
