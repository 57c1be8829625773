/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): a numeric constant. */
package com.obvivio.common.breparser.engine.expr;

/**
 * A number as written in the expression, for example "5", "-2.5" or "1E3". A minus sign directly
 * in front of a number is part of the constant.
 */
public class ConstantExpr implements IBreExpression
{

	private String constant;

	public ConstantExpr( String constant )
	{
		this.constant = constant;
	}

	/**
	 * The literal text; for a string constant, the string's value without quotes or escapes.
	 */
	public String getConstant( )
	{
		return constant;
	}

	public String toString( )
	{
		return constant;
	}
}
