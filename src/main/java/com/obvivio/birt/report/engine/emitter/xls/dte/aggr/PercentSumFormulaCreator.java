package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class PercentSumFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// BIRT gives the current value as a fraction of the total, and 0 when the total is 0:
		// IF(SUM(B2:B9)=0, 0, B4/SUM(B2:B9)). A running aggregation, so the current cell must be set.
		assert hint != null;
		assert "PERCENTSUM".equals( hint.getBirtAggrFunctionName( ) );
		String currentCell = hint.getCurrentCell( );
		if ( currentCell == null || currentCell.trim( ).length( ) == 0 )
		{
			throw new BirtException( "Current cell is not set" );
		}
		// The same SUM text is used twice, in the test and in the divisor. With 1, 2, 3, 4 in
		// B2:B5 and B4 = 3, the result is 3/10 = 0.3.
		String sum = Utils.createFormulaText( ExcelFormulaKeywords.SUM,
				hint.getCellRange( ), null );
		// The zero test keeps Excel from showing #DIV/0! when the range sums to 0.
		Object[] params = new Object[]{
				sum + "=0", 0, currentCell + "/" + sum
		};
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.IF,
				params );
		return new ExcelFormula( formulaText );
	}
}
