/*
 * Builds an Excel QUARTILE formula from a BIRT QUARTILE hint, using the hint's cell range and a
 * quartile number from the first parameter value.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class QuartileFormulaCreator {
	
	private static Logger logger = Logger.getLogger(QuartileFormulaCreator.class.getName( ) );

	public static IExcelFormula create(ExcelFormulaHint hint)
			throws BirtException {
		assert hint != null
				&& "QUARTILE".equals(hint.getBirtAggrFunctionName());//$NON-NLS-1$

		// Stays the Integer 0 when there is no first parameter value, so the formula still gets a
		// quartile argument.
		Object quart = 0;

		final Object[] paramValues = hint.getParameterValues();
		if (paramValues != null && paramValues.length >= 1
				&& paramValues[0] != null) {
			try {
				// Text such as "3" becomes 3.0; a value that can't be converted is logged, and no
				// formula is returned.
				quart = DataTypeUtil.toDouble(paramValues[0]);

			} catch (BirtException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
				return null;
			}
		}

		final String text = Utils.createFormulaText("QUARTILE", //$NON-NLS-1$
				new Object[] { hint.getCellRange(), quart });

		return new ExcelFormula(text);
	}

}
