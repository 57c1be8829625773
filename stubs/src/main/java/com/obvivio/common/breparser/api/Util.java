/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): helpers over a parsed expression. */
package com.obvivio.common.breparser.api;

import java.util.LinkedHashSet;
import java.util.Set;

import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.OperatorExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

public class Util
{

	private Util( )
	{
	}

	/**
	 * Names of the row bindings (row["name"]) that the expression reads, each once, in the order
	 * of their first appearance. Data set row references are not bindings and are left out.
	 */
	public static String[] extractBindingNames( IBreExpression expr )
			throws BirtExpressionParseException
	{
		Set<String> names = new LinkedHashSet<String>( );
		collect( expr, names );
		return names.toArray( new String[names.size( )] );
	}

	private static void collect( IBreExpression expr, Set<String> names )
			throws BirtExpressionParseException
	{
		if ( expr instanceof RegularBindingExpr )
		{
			names.add( ( (RegularBindingExpr) expr ).getBindingName( ) );
		}
		else if ( expr instanceof ParenthesisExpr )
		{
			collect( ( (ParenthesisExpr) expr ).getQuoted( ), names );
		}
		else if ( expr instanceof OperatorExpr )
		{
			for ( IBreExpression child : ( (OperatorExpr) expr ).getSubExpressions( ) )
			{
				collect( child, names );
			}
		}
		else if ( expr instanceof FunctionExpr )
		{
			for ( IBreExpression child : ( (FunctionExpr) expr ).getSubExpressions( ) )
			{
				collect( child, names );
			}
		}
	}
}
