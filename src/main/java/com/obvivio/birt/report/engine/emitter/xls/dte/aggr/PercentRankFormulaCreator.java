package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class PercentRankFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// PERCENTRANK is a running aggregation, so the current cell must be set. The range comes
		// first and 10 significant digits replace Excel's default of 3, e.g.
		// PERCENTRANK(B2:B9, B4, 10).
		assert hint != null;
		assert "PERCENTRANK".equals( hint.getBirtAggrFunctionName( ) );
		String currentCell = hint.getCurrentCell( );
		// A blank or whitespace-only cell counts as unset. This throws instead of returning null,
		// unlike the creators that lack parameters.
		if ( currentCell == null || currentCell.trim( ).length( ) == 0 )
		{
			throw new BirtException( "Current cell is not set" );
		}
		// Excel truncates the rank to this many digits: with 3 digits a rank of 3/7 shows as
		// 0.428, with 10 as 0.4285714285.
		Object[] params = new Object[]{
				hint.getCellRange( ), currentCell, 10
		};
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.PERCENTRANK,
				params );
		return new ExcelFormula( formulaText );
	}
}
