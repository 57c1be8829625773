/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): a reference to a row binding. */
package com.obvivio.common.breparser.engine.expr;

/**
 * A reference to a binding of the current row: row["name"], row['name'] or row.name.
 */
public class RegularBindingExpr implements IBreExpression
{

	private String bindingName;

	public RegularBindingExpr( String bindingName )
	{
		this.bindingName = bindingName;
	}

	public String getBindingName( )
	{
		return bindingName;
	}

	public String toString( )
	{
		return "row[" + quote( bindingName ) + "]";
	}

	/**
	 * Writes a value as a double-quoted string literal that the parser reads back.
	 */
	static String quote( String value )
	{
		StringBuilder sb = new StringBuilder( "\"" );
		for ( char c : value.toCharArray( ) )
		{
			switch ( c )
			{
				case '"' :
				case '\\' :
					sb.append( '\\' ).append( c );
					break;
				case '\n' :
					sb.append( "\\n" );
					break;
				case '\r' :
					sb.append( "\\r" );
					break;
				case '\t' :
					sb.append( "\\t" );
					break;
				default :
					sb.append( c );
			}
		}
		return sb.append( '"' ).toString( );
	}
}
