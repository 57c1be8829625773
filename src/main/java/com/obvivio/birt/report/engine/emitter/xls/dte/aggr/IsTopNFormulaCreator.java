package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class IsTopNFormulaCreator
{

	private static Logger logger = Logger.getLogger( IsTopNFormulaCreator.class.getName( ) );

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// Missing current cell is an error. A missing n, or one that cannot be converted to an
		// integer, is logged and gives null.
		assert hint != null;
		assert "ISTOPN".equals( hint.getBirtAggrFunctionName( ) );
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
		// Order 0 ranks descending, so the largest value gets rank 1. RANK(B4, B2:B9, 0)<=3 is
		// TRUE for the three largest, and ties share a rank.
		Object[] params = new Object[]{
				currentCell, hint.getCellRange( ), 0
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
