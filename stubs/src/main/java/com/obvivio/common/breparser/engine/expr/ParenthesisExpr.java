/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): an expression in parentheses. */
package com.obvivio.common.breparser.engine.expr;

/**
 * Parentheses written in the source; kept in the tree so that the converted text keeps them.
 */
public class ParenthesisExpr implements IBreExpression
{

	private IBreExpression quoted;

	public ParenthesisExpr( IBreExpression quoted )
	{
		this.quoted = quoted;
	}

	/**
	 * The expression inside the parentheses.
	 */
	public IBreExpression getQuoted( )
	{
		return quoted;
	}

	public String toString( )
	{
		return "(" + quoted + ")";
	}
}
