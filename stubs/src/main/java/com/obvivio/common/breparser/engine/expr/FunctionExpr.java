/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): a function call. */
package com.obvivio.common.breparser.engine.expr;

import com.obvivio.common.breparser.impl.BirtExpressionParseException;

/**
 * A function call such as ROUND(x, 2) or TODAY(). The name is kept as written, a dotted name such
 * as BirtDateTime.month included.
 */
public class FunctionExpr implements IBreExpression
{

	private String funcName;

	private IBreExpression[] arguments;

	public FunctionExpr( String funcName, IBreExpression[] arguments )
	{
		this.funcName = funcName;
		this.arguments = arguments;
	}

	public String getFuncName( )
	{
		return funcName;
	}

	/**
	 * The arguments in order; an empty array for a call without arguments. The arguments are
	 * parsed with the call, so this never throws here.
	 */
	public IBreExpression[] getSubExpressions( ) throws BirtExpressionParseException
	{
		return arguments;
	}

	public String toString( )
	{
		StringBuilder sb = new StringBuilder( funcName ).append( '(' );
		for ( int i = 0; i < arguments.length; i++ )
		{
			if ( i > 0 )
			{
				sb.append( ", " );
			}
			sb.append( arguments[i] );
		}
		return sb.append( ')' ).toString( );
	}
}
