/*
 * Builds the Excel formula for BIRT's MAX aggregation: the hint's cell range becomes the single
 * argument of MAXA, and the text is wrapped as an ExcelFormula.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class MaxFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// MAXA, as STDEVA and VARA, e.g. MAXA(B2:B9). PreparedAggr already gives no formula for string data.
		assert hint != null;
		assert "MAX".equals( hint.getBirtAggrFunctionName( ) );
		// With null as the last argument only the range is written, so any parameter values of the
		// hint are ignored.
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.MAXA,
				hint.getCellRange( ), null );
		return new ExcelFormula( formulaText );
	}
}
