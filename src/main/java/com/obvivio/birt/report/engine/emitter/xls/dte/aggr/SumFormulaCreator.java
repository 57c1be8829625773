/*
 * Maps BIRT SUM to an Excel SUM formula over the hint's cell range alone; any parameter values the
 * hint carries are not read.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class SumFormulaCreator {

	public static IExcelFormula create(ExcelFormulaHint hint)
			throws BirtException {
		assert hint != null && "SUM".equals(hint.getBirtAggrFunctionName()); //$NON-NLS-1$

		final String text = Utils.createFormulaText("SUM", hint.getCellRange(), //$NON-NLS-1$
				null);
		return new ExcelFormula(text);
	}

}
