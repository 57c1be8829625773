/*
 * Builds the Excel formula for BIRT's MODE aggregation by placing the hint's cell range inside
 * MODE and wrapping the text as an ExcelFormula.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class ModeFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// Output is e.g. MODE(B2:B9); parameter values are ignored.
		assert hint != null;
		// This assertion is checked only when assertions are enabled, and it guards against the
		// hint of another function being routed here.
		assert "MODE".equals( hint.getBirtAggrFunctionName( ) );
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.MODE,
				hint.getCellRange( ), null );
		return new ExcelFormula( formulaText );
	}
}
