/*
 * Maps the COUNT aggregation to COUNTA over the hint's range. COUNTA counts every non-empty cell,
 * text included, while Excel's COUNT counts only numbers.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class CountFormulaCreator
{

// This aggregation function is equal to COUNTA Excel fuction.
	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		assert hint != null;
		assert "COUNT".equals( hint.getBirtAggrFunctionName( ) );
		// The range is the only argument.
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.COUNTA,
				hint.getCellRange( ),
				null );
		return new ExcelFormula( formulaText );
	}
}
