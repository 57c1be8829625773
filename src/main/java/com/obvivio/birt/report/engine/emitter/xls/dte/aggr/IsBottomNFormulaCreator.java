package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class IsBottomNFormulaCreator
{

	private static Logger logger = Logger.getLogger( IsBottomNFormulaCreator.class.getName( ) );

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		assert hint != null;
		assert "ISBOTTOMN".equals( hint.getBirtAggrFunctionName( ) );
		return create( hint, 1 );
	}

	/**
	 * RANK(current, range, order)<=n; ISTOPN takes order 0.
	 */
	static IExcelFormula create( ExcelFormulaHint hint, int order )
			throws BirtException
	{
		// Missing current cell is an error. A missing n, or one that cannot be converted to an
		// integer, is logged and gives null.
		String currentCell = hint.getCurrentCell( );
		if ( currentCell == null || currentCell.trim( ).length( ) == 0 )
		{
			throw new BirtException( "Current cell is not set" );
		}
		Object[] paramValues = hint.getParameterValues( );
		if ( paramValues == null || paramValues.length <= 0
				|| paramValues[0] == null )
		{
			logger.warning( "\"n\" parameter is missing" );
			return null;
		}
		// Order 1 ranks ascending, so the smallest value gets rank 1. RANK(B4, B2:B9, 1)<=3 is
		// TRUE for the three smallest, and ties share a rank; order 0 ranks descending, so
		// RANK(B4, B2:B9, 0)<=3 is TRUE for the three largest.
		Object[] params = new Object[]{
				currentCell, hint.getCellRange( ), order
		};
		String rank = Utils.createFormulaText( ExcelFormulaKeywords.RANK,
				params );
		int n = 0;
		try
		{
			n = DataTypeUtil.toInteger( paramValues[0] );
		}
		catch ( BirtException e )
		{
			logger.log( Level.WARNING, e.getMessage( ), e );
			return null;
		}
		String formulaText = new StringBuilder( ).append( rank )
				.append( "<=" )
				.append( n )
				.toString( );
		return new ExcelFormula( formulaText );
	}
}
