package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class IsBottomNPercentFormulaCreator
{

	private static Logger logger = Logger.getLogger( IsBottomNPercentFormulaCreator.class.getName( ) );

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		assert hint != null;
		assert "ISBOTTOMNPERCENT".equals( hint.getBirtAggrFunctionName( ) );
		return create( hint, false );
	}

	/**
	 * PERCENTRANK(range, current, 10)*100<=n, or for the top n percent *100>=100-n.
	 */
	static IExcelFormula create( ExcelFormulaHint hint, boolean top )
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
		// PERCENTRANK returns the current cell's standing from 0 to 1 with 10 significant digits.
		// It is scaled by 100 to compare with n, e.g. PERCENTRANK(B2:B9, B4, 10)*100<=20; the
		// top n percent are those at or above 100-n, e.g. *100>=80 for n = 20.
		Object[] params = new Object[]{
				hint.getCellRange( ), currentCell, 10
		};
		String rank = Utils.createFormulaText( ExcelFormulaKeywords.PERCENTRANK,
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
				.append( top ? "*100>=" : "*100<=" )
				.append( top ? 100 - n : n )
				.toString( );
		return new ExcelFormula( formulaText );
	}
}
