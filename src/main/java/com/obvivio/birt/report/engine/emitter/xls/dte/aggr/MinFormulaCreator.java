/*
 * Builds the Excel formula for BIRT's MIN aggregation by placing the hint's cell range inside MINA
 * and wrapping the text as an ExcelFormula.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class MinFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// MINA, as MaxFormulaCreator uses MAXA, e.g. MINA(B2:B9).
		assert hint != null;
		assert "MIN".equals( hint.getBirtAggrFunctionName( ) );
		// Null as the last argument means that no arguments beyond the range are written.
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.MINA,
				hint.getCellRange( ), null );
		return new ExcelFormula( formulaText );
	}
}
