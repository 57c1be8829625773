/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): an operator and its operands. */
package com.obvivio.common.breparser.engine.expr;

/**
 * A binary operator (+ - * / & = <> < > <= >= AND OR) with its two operands, or a one-operand
 * operator: the postfix % and the unary minus in front of anything but a number.
 */
public class OperatorExpr implements IBreExpression
{

	private String operator;

	private IBreExpression[] subExpressions;

	public OperatorExpr( String operator, IBreExpression... subExpressions )
	{
		this.operator = operator;
		this.subExpressions = subExpressions;
	}

	/**
	 * The operator's text; AND and OR are always upper case.
	 */
	public String getOperator( )
	{
		return operator;
	}

	/**
	 * The operands, left to right: two for a binary operator, one for % and unary minus.
	 */
	public IBreExpression[] getSubExpressions( )
	{
		return subExpressions;
	}

	public String toString( )
	{
		if ( subExpressions.length == 1 )
		{
			return "%".equals( operator ) ? subExpressions[0] + operator : operator + subExpressions[0];
		}
		return subExpressions[0] + " " + operator + " " + subExpressions[1];
	}
}
