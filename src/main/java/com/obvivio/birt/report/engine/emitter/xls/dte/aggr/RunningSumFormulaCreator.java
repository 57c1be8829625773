/*
 * Maps BIRT RUNNINGSUM to the same Excel SUM text that SumFormulaCreator writes, so any running
 * behaviour comes only from the cell range PreparedAggr places in the hint.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class RunningSumFormulaCreator {

	public static IExcelFormula create(ExcelFormulaHint hint)
			throws BirtException {
		assert hint != null
				&& "RUNNINGSUM".equals(hint.getBirtAggrFunctionName()); //$NON-NLS-1$

		final String text = Utils.createFormulaText("SUM", hint.getCellRange(), //$NON-NLS-1$
				null);
		return new ExcelFormula(text);
	}

}
