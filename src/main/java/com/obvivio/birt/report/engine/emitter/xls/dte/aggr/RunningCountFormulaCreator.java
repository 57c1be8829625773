/*
 * Maps BIRT RUNNINGCOUNT to an Excel COUNTA formula over the hint's cell range, which PreparedAggr
 * computes, so no parameters are added here.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class RunningCountFormulaCreator {

	public static IExcelFormula create(ExcelFormulaHint hint)
			throws BirtException {
		assert hint != null
				&& "RUNNINGCOUNT".equals(hint.getBirtAggrFunctionName()); //$NON-NLS-1$

		// COUNTA counts every non-empty cell, so text values count as well as numbers.
		final String text = Utils.createFormulaText("COUNTA", hint //$NON-NLS-1$
				.getCellRange(), null);
		return new ExcelFormula(text);
	}
}
