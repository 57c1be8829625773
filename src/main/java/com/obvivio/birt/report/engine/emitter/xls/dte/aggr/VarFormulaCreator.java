/*
 * Maps BIRT VARIANCE to Excel VARA over the hint's cell range; VARA gives the sample variance and
 * treats text as 0 and TRUE or FALSE as 1 or 0.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class VarFormulaCreator {

	public static IExcelFormula create(ExcelFormulaHint hint)
			throws BirtException {
		assert hint != null
				&& "VARIANCE".equals(hint.getBirtAggrFunctionName()); //$NON-NLS-1$

		final String text = Utils.createFormulaText("VARA", hint.getCellRange(), //$NON-NLS-1$
				null);
		return new ExcelFormula(text);
	}
}
