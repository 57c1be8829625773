/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): a string constant. */
package com.obvivio.common.breparser.engine.expr;

/**
 * A string constant written in single or double quotes; getConstant gives its value, unquoted and
 * with escapes resolved.
 */
public class ConstantStringExpr extends ConstantExpr
{

	public ConstantStringExpr( String value )
	{
		super( value );
	}

	public String toString( )
	{
		return RegularBindingExpr.quote( getConstant( ) );
	}
}
