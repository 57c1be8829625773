/*
 * Builds IRR(range, guess) from the hint's cell range and its first parameter value. For example,
 * range C2:C6 and 0.1 give IRR(C2:C6, 0.1).
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class IrrFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		assert hint != null;
		assert "IRR".equals( hint.getBirtAggrFunctionName( ) );
		Object[] paramValues = hint.getParameterValues( );
		// Without a first parameter value no formula is built, and null is returned instead of a
		// one-argument IRR.
		if ( paramValues == null || paramValues.length <= 0
				|| paramValues[0] == null )
		{
			return null;
		}
		else
		{
			Object[] params = new Object[]{
					hint.getCellRange( ), paramValues[0]
			};
			String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.IRR,
					params );
			return new ExcelFormula( formulaText );
		}
	}
}
