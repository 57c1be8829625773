/*
 * Turns a BIRT ISTOPNPERCENT aggregation into an Excel formula by handing the hint to the
 * bottom-n-percent creator.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class IsTopNPercentFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// As ISBOTTOMNPERCENT at the top end: PERCENTRANK(B2:B9, B4, 10)*100>=80 for n = 20.
		assert hint != null;
		// Assertions run only when enabled, so otherwise a wrong function name is not caught here.
		assert "ISTOPNPERCENT".equals( hint.getBirtAggrFunctionName( ) );
		return IsBottomNPercentFormulaCreator.create( hint, true );
	}
}
