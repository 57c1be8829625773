package com.obvivio.birt.report.engine.emitter.xls.dte;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.aggregation.IAggrFunction;

/**
 * Static helpers for building formula text and classifying aggregations.
 */
public class Utils
{

	private static Logger logger = Logger.getLogger( Utils.class.getName( ) );
	
	private Utils( )
	{
		// avoid create instance
	}

	/**
	 * Creates formula text by appending the specified function name and the
	 * parameter string.
	 * 
	 * @param functionKey
	 *            function name
	 * @param params
	 * @return the formula text without the leading "="
	 */

	public static String createFormulaText( String functionKey, Object[] params )
	{
		// ("SUM", {"A1:A5", 2}) gives "SUM(A1:A5, 2)". Null or empty params give "SUM()". A null
		// element is written as "null".
		assert functionKey != null;
		StringBuffer sb = new StringBuffer( );
		sb.append( functionKey ).append( '(' );
		if ( params != null )
		{
			if ( params.length >= 1 )
			{
				sb.append( params[0] );
			}
			for ( int i = 1; i < params.length; i++ )
			{
				sb.append( ',' ).append( ' ' );
				sb.append( params[i] );
			}
		}
		sb.append( ')' );
		return sb.toString( );
	}

	/**
	 * Creates formula text by appending the specified function name, cell
	 * range, and other parameters to the end.
	 * 
	 * @param functionKey
	 *            function name
	 * @param cellRange
	 *            cell range
	 * @param params
	 * @return the formula text without the leading "="
	 */

	public static String createFormulaText( String functionKey,
			String cellRange, Object[] params )
	{
		// The cell range becomes the first argument: ("IRR", "B2:B9", {0.1}) gives "IRR(B2:B9,
		// 0.1)".
		assert functionKey != null && cellRange != null;
		Object[] finalParams = null;
		if ( params == null )
		{
			finalParams = new Object[]{
				cellRange
			};
		}
		else
		{
			finalParams = new Object[params.length + 1];
			finalParams[0] = cellRange;
			System.arraycopy( params, 0, finalParams, 1, params.length );
		}
		return createFormulaText( functionKey, finalParams );
	}

	// data type codes that are written as numeric cells
	public static boolean isNumericType( int dataType )
	{
		// Only the codes listed here count as numeric. Every other code returns false.
		switch ( dataType )
		{
			case DataType.BOOLEAN_TYPE :
			case DataType.INTEGER_TYPE :
			case DataType.DOUBLE_TYPE :
			case DataType.DECIMAL_TYPE :
			case DataType.DATE_TYPE :
			case DataType.SQL_DATE_TYPE :
			case DataType.SQL_TIME_TYPE :
				return true;
		}
		return false;
	}

	/**
	 * True only for these four names, matched exactly and case-sensitively.
	 */
	public static boolean isDynamicCellRange(IAggrFunction af) throws BirtException
	{
		assert af != null;
		if ( "RUNNINGSUM".equals( af.getName( ) ) )
		{
			return true;
		}
		if ( "RUNNINGNPV".equals( af.getName( ) ) )
		{
			return true;
		}
		if ( "RUNNINGCOUNT".equals( af.getName( ) ) )
		{
			return true;
		}
		if ( "MOVINGAVE".equals( af.getName( ) ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Calls a public no-argument getOriginalText on the expression's class if it has one. Returns
	 * null when that method is absent (not logged), when it returns null, or when the call fails
	 * (logged as a warning). A null expression throws.
	 */
	public static String getBreExpressionText( IBaseExpression expression )
	{
		Class cls = expression.getClass( );
		try
		{
			Method m = cls.getMethod( "getOriginalText", (Class[])null );
			Object result = m.invoke( expression, (Object[])null );
			return result == null ? null : result.toString( );
		}
		catch ( SecurityException e )
		{
			logger.log( Level.WARNING, e.getMessage( ), e );
		}
		catch ( NoSuchMethodException e )
		{
			// ignore
		}
		catch ( IllegalArgumentException e )
		{
			logger.log( Level.WARNING, e.getMessage( ), e );
		}
		catch ( IllegalAccessException e )
		{
			logger.log( Level.WARNING, e.getMessage( ), e );
		}
		catch ( InvocationTargetException e )
		{
			logger.log( Level.WARNING, e.getMessage( ), e );
		}
		return null;
	}
}
