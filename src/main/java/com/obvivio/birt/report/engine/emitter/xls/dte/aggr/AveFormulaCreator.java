/*
 * Turns a hint for the AVE aggregation into an AVERAGE formula over the hint's cell range, so a
 * range B2:B9 gives AVERAGE(B2:B9).
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class AveFormulaCreator
{

// This aggregation function is equal to AVERAGE Excel fuction.
	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		assert hint != null;
		assert "AVE".equals( hint.getBirtAggrFunctionName( ) );
		// Passing null parameters leaves the range as the only argument, so any parameter values
		// on the hint are ignored.
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.AVERAGE,
				hint.getCellRange( ), null );
		return new ExcelFormula( formulaText );
	}
}
