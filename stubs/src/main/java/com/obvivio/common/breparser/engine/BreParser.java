/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): a recursive-descent parser of expression text into an expression tree. */
package com.obvivio.common.breparser.engine;

import java.util.ArrayList;
import java.util.List;

import com.obvivio.common.breparser.engine.expr.ConstantExpr;
import com.obvivio.common.breparser.engine.expr.ConstantStringExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.OperatorExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

/**
 * Parses an expression text into a tree of IBreExpression. Grammar, loosest binding first; terminals
 * in quotes, [ ] optional, * repeated:
 * 
 * <pre>
 * expression := and ( 'OR' and )*
 * and        := comparison ( 'AND' comparison )*
 * comparison := concat ( ( '=' | '&lt;&gt;' | '&lt;' | '&gt;' | '&lt;=' | '&gt;=' ) concat )*
 * concat     := sum ( '&amp;' sum )*
 * sum        := product ( ( '+' | '-' ) product )*
 * product    := percent ( ( '*' | '/' ) percent )*
 * percent    := unary ( '%' )*
 * unary      := '-' unary | primary      ('-' right before a number is part of the constant)
 * primary    := number | string | '(' expression ')' | reference | call
 * reference  := ( 'row' | 'dataSetRow' ) ( '[' string ']' | '.' identifier )
 * call       := identifier ( '.' identifier )* '(' [ expression ( ',' expression )* ] ')'
 * </pre>
 * 
 * AND and OR are matched in any case. A number keeps its text, with the exponent letter in upper
 * case. Strings are in single or double quotes, with backslash escapes of the quotes, the
 * backslash, n, r and t. Anything else is a parse error.
 */
public class BreParser
{

	private static final String ROW = "row";

	private static final String DATA_SET_ROW = "dataSetRow";

	/** Token kinds. */
	private static final int NUMBER = 0, STRING = 1, IDENTIFIER = 2, SYMBOL = 3, END = 4;

	private static class Token
	{

		final int kind;

		/** Source text; for a string, its value. */
		final String text;

		final int position;

		Token( int kind, String text, int position )
		{
			this.kind = kind;
			this.text = text;
			this.position = position;
		}
	}

	private final String source;

	private final List<Token> tokens;

	private int index;

	private BreParser( String source ) throws BirtExpressionParseException
	{
		this.source = source;
		this.tokens = tokenize( );
	}

	public static IBreExpression parse( String text ) throws BirtExpressionParseException
	{
		BreParser parser = new BreParser( text );
		IBreExpression result = parser.expression( );
		if ( parser.peek( ).kind != END )
		{
			throw parser.unexpected( parser.peek( ) );
		}
		return result;
	}

	// ---- lexer ----

	private List<Token> tokenize( ) throws BirtExpressionParseException
	{
		List<Token> result = new ArrayList<Token>( );
		int i = 0;
		int n = source.length( );
		while ( i < n )
		{
			char c = source.charAt( i );
			if ( Character.isWhitespace( c ) )
			{
				i++;
			}
			else if ( isDigit( c ) || ( c == '.' && i + 1 < n && isDigit( source.charAt( i + 1 ) ) ) )
			{
				int start = i;
				i = digits( i );
				if ( i < n && source.charAt( i ) == '.' )
				{
					int afterPoint = digits( i + 1 );
					if ( afterPoint == i + 1 )
					{
						throw error( "Digit expected", i + 1 );
					}
					i = afterPoint;
				}
				if ( i < n && ( source.charAt( i ) == 'e' || source.charAt( i ) == 'E' ) )
				{
					int j = i + 1;
					if ( j < n && ( source.charAt( j ) == '+' || source.charAt( j ) == '-' ) )
					{
						j++;
					}
					int end = digits( j );
					if ( end == j )
					{
						throw error( "Digit expected", j );
					}
					i = end;
				}
				// upper-case exponent letter: Apache POI's formula parser reads only that form
				result.add( new Token( NUMBER, source.substring( start, i ).replace( 'e', 'E' ), start ) );
			}
			else if ( c == '"' || c == '\'' )
			{
				int start = i;
				StringBuilder value = new StringBuilder( );
				i++;
				while ( true )
				{
					if ( i >= n )
					{
						throw error( "Unterminated string", start );
					}
					char d = source.charAt( i++ );
					if ( d == c )
					{
						break;
					}
					if ( d == '\\' )
					{
						value.append( escape( i ) );
						i++;
					}
					else
					{
						value.append( d );
					}
				}
				result.add( new Token( STRING, value.toString( ), start ) );
			}
			else if ( Character.isJavaIdentifierStart( c ) )
			{
				int start = i;
				while ( i < n && Character.isJavaIdentifierPart( source.charAt( i ) ) )
				{
					i++;
				}
				result.add( new Token( IDENTIFIER, source.substring( start, i ), start ) );
			}
			else
			{
				String two = i + 1 < n ? source.substring( i, i + 2 ) : "";
				if ( "<>".equals( two ) || "<=".equals( two ) || ">=".equals( two ) )
				{
					result.add( new Token( SYMBOL, two, i ) );
					i += 2;
				}
				else if ( "+-*/&=<>%()[],.".indexOf( c ) >= 0 )
				{
					result.add( new Token( SYMBOL, String.valueOf( c ), i ) );
					i++;
				}
				else
				{
					throw error( "Unexpected character '" + c + "'", i );
				}
			}
		}
		result.add( new Token( END, "", n ) );
		return result;
	}

	private static boolean isDigit( char c )
	{
		return c >= '0' && c <= '9';
	}

	/** Index after the run of digits starting at i. */
	private int digits( int i )
	{
		while ( i < source.length( ) && isDigit( source.charAt( i ) ) )
		{
			i++;
		}
		return i;
	}

	/** The character that the escape whose letter is at i stands for. */
	private char escape( int i ) throws BirtExpressionParseException
	{
		if ( i >= source.length( ) )
		{
			throw error( "Unterminated string", i - 1 );
		}
		char c = source.charAt( i );
		switch ( c )
		{
			case '\\' :
			case '\'' :
			case '"' :
				return c;
			case 'n' :
				return '\n';
			case 'r' :
				return '\r';
			case 't' :
				return '\t';
			default :
				throw error( "Unknown escape '\\" + c + "'", i - 1 );
		}
	}

	// ---- parser ----

	private IBreExpression expression( ) throws BirtExpressionParseException
	{
		IBreExpression left = and( );
		while ( isKeyword( "OR" ) )
		{
			index++;
			left = new OperatorExpr( "OR", left, and( ) );
		}
		return left;
	}

	private IBreExpression and( ) throws BirtExpressionParseException
	{
		IBreExpression left = comparison( );
		while ( isKeyword( "AND" ) )
		{
			index++;
			left = new OperatorExpr( "AND", left, comparison( ) );
		}
		return left;
	}

	private IBreExpression comparison( ) throws BirtExpressionParseException
	{
		IBreExpression left = concat( );
		while ( isSymbol( "=", "<>", "<", ">", "<=", ">=" ) )
		{
			String operator = next( ).text;
			left = new OperatorExpr( operator, left, concat( ) );
		}
		return left;
	}

	private IBreExpression concat( ) throws BirtExpressionParseException
	{
		IBreExpression left = sum( );
		while ( isSymbol( "&" ) )
		{
			index++;
			left = new OperatorExpr( "&", left, sum( ) );
		}
		return left;
	}

	private IBreExpression sum( ) throws BirtExpressionParseException
	{
		IBreExpression left = product( );
		while ( isSymbol( "+", "-" ) )
		{
			String operator = next( ).text;
			left = new OperatorExpr( operator, left, product( ) );
		}
		return left;
	}

	private IBreExpression product( ) throws BirtExpressionParseException
	{
		IBreExpression left = percent( );
		while ( isSymbol( "*", "/" ) )
		{
			String operator = next( ).text;
			left = new OperatorExpr( operator, left, percent( ) );
		}
		return left;
	}

	private IBreExpression percent( ) throws BirtExpressionParseException
	{
		IBreExpression operand = unary( );
		while ( isSymbol( "%" ) )
		{
			index++;
			operand = new OperatorExpr( "%", operand );
		}
		return operand;
	}

	private IBreExpression unary( ) throws BirtExpressionParseException
	{
		if ( isSymbol( "-" ) )
		{
			index++;
			if ( peek( ).kind == NUMBER )
			{
				return new ConstantExpr( "-" + next( ).text );
			}
			return new OperatorExpr( "-", unary( ) );
		}
		return primary( );
	}

	private IBreExpression primary( ) throws BirtExpressionParseException
	{
		Token token = next( );
		switch ( token.kind )
		{
			case NUMBER :
				return new ConstantExpr( token.text );
			case STRING :
				return new ConstantStringExpr( token.text );
			case SYMBOL :
				if ( "(".equals( token.text ) )
				{
					IBreExpression quoted = expression( );
					expect( ")" );
					return new ParenthesisExpr( quoted );
				}
				break;
			case IDENTIFIER :
				if ( ( ROW.equals( token.text ) || DATA_SET_ROW.equals( token.text ) )
						&& isSymbol( "[", "." ) )
				{
					String name = memberName( );
					return ROW.equals( token.text ) ? new RegularBindingExpr( name )
							: new DataSetRowBindingExpr( name );
				}
				return call( token );
		}
		throw unexpected( token );
	}

	/** The name in ["name"] or .name after row or dataSetRow. */
	private String memberName( ) throws BirtExpressionParseException
	{
		if ( "[".equals( next( ).text ) )
		{
			Token name = next( );
			if ( name.kind != STRING )
			{
				throw unexpected( name );
			}
			expect( "]" );
			return name.text;
		}
		Token name = next( );
		if ( name.kind != IDENTIFIER )
		{
			throw unexpected( name );
		}
		return name.text;
	}

	private IBreExpression call( Token first ) throws BirtExpressionParseException
	{
		StringBuilder name = new StringBuilder( first.text );
		while ( isSymbol( "." ) )
		{
			index++;
			Token part = next( );
			if ( part.kind != IDENTIFIER )
			{
				throw unexpected( part );
			}
			name.append( '.' ).append( part.text );
		}
		expect( "(" );
		List<IBreExpression> arguments = new ArrayList<IBreExpression>( );
		if ( !isSymbol( ")" ) )
		{
			arguments.add( expression( ) );
			while ( isSymbol( "," ) )
			{
				index++;
				arguments.add( expression( ) );
			}
		}
		expect( ")" );
		return new FunctionExpr( name.toString( ),
				arguments.toArray( new IBreExpression[arguments.size( )] ) );
	}

	// ---- token helpers ----

	private Token peek( )
	{
		return tokens.get( index );
	}

	private Token next( )
	{
		Token token = tokens.get( index );
		if ( token.kind != END )
		{
			index++;
		}
		return token;
	}

	private boolean isSymbol( String... symbols )
	{
		Token token = peek( );
		if ( token.kind == SYMBOL )
		{
			for ( String symbol : symbols )
			{
				if ( symbol.equals( token.text ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean isKeyword( String keyword )
	{
		return peek( ).kind == IDENTIFIER && keyword.equalsIgnoreCase( peek( ).text );
	}

	private void expect( String symbol ) throws BirtExpressionParseException
	{
		if ( !isSymbol( symbol ) )
		{
			throw error( "'" + symbol + "' expected", peek( ).position );
		}
		index++;
	}

	private BirtExpressionParseException unexpected( Token token )
	{
		if ( token.kind == END )
		{
			return error( "Unexpected end of expression", token.position );
		}
		return error( "Unexpected '" + source.substring( token.position, nextPosition( token ) ) + "'",
				token.position );
	}

	/** Where the token after the given one starts, to cut the given token's source text. */
	private int nextPosition( Token token )
	{
		int i = tokens.indexOf( token );
		int end = tokens.get( i + 1 ).position;
		while ( end > token.position && Character.isWhitespace( source.charAt( end - 1 ) ) )
		{
			end--;
		}
		return end;
	}

	private BirtExpressionParseException error( String message, int position )
	{
		return new BirtExpressionParseException( message + " at position " + position
				+ " in expression: " + source );
	}
}
