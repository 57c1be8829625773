/*
 * Builds the Excel formula for BIRT's MEDIAN aggregation from the hint's cell range alone and
 * returns it as an ExcelFormula; it never returns null.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class MedianFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// Output is e.g. MEDIAN(B2:B9); parameter values are ignored.
		assert hint != null;
		assert "MEDIAN".equals( hint.getBirtAggrFunctionName( ) );
		// Same call shape as MaxFormulaCreator and MinFormulaCreator; only the keyword differs.
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.MEDIAN,
				hint.getCellRange( ), null );
		return new ExcelFormula( formulaText );
	}
}
