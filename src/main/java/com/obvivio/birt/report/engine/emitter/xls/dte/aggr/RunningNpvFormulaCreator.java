/*
 * Builds an Excel NPV formula for a BIRT RUNNINGNPV hint, passing the rate first and the hint's
 * cell range second as the cash-flow values, which is Excel's NPV argument order.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class RunningNpvFormulaCreator {
	private static Logger logger = Logger
			.getLogger(RunningNpvFormulaCreator.class.getName());

	public static IExcelFormula create(ExcelFormulaHint hint)
			throws BirtException {
		assert hint != null
				&& "RUNNINGNPV".equals(hint.getBirtAggrFunctionName()); //$NON-NLS-1$

		// Defaults to Integer 0 when there is no first parameter value; expression text such as
		// "0.1" from PreparedAggr converts to 0.1.
		Object rate = 0;

		Object[] paramValues = hint.getParameterValues();
		if (paramValues != null && paramValues.length >= 1
				&& paramValues[0] != null) {
			try {
				rate = DataTypeUtil.toDouble(paramValues[0]);
			} catch (BirtException e) {
				// A rate that can't be converted is logged and gives no formula rather than a
				// wrong one.
				logger.log(Level.WARNING, e.getMessage(), e);
				return null;
			}
		}

		final String text = Utils.createFormulaText("NPV", new Object[] { rate, //$NON-NLS-1$
				hint.getCellRange() });

		return new ExcelFormula(text);
	}

}
