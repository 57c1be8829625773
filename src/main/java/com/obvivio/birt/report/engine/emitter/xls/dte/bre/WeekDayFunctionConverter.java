/*
 * Converts WEEKDAY calls, keeping the arguments unchanged but allowing only one argument or a
 * second argument of "1", "2" or "3" after trimming.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

import com.obvivio.common.breparser.engine.expr.FunctionExpr;

public class WeekDayFunctionConverter extends DefaultBreFunctionConverter {

	public WeekDayFunctionConverter(FunctionExpr expr) {
		super(expr);
	}

	protected String[] getExcelFunctionArguments(ExcelCellPopulator ecp,long rowId)
			throws PreparedBreBinding.UnsupportedTransformationException {
		String[] arguments = super.getExcelFunctionArguments(ecp,rowId);
		// Any other list, such as a second argument of "11" or a third argument, throws
		// UnsupportedTransformationException, which makes the enclosing binding give up its
		// formula.
		if (!(arguments.length == 1 || (arguments.length == 2 && "1"
				.equals(arguments[1].trim())) || (arguments.length == 2 && "2"
				.equals(arguments[1].trim()))||(arguments.length == 2 && "3"
				.equals(arguments[1].trim())))) {
			throw new PreparedBreBinding.UnsupportedTransformationException(
					"The arguments of WEEKDAY function are not applicabe for Excel");
		}
		return arguments;
	}

}
