/*
 * Converts MONTH calls, accepting either one argument or a second argument of "1" and dropping
 * that second argument, so MONTH(A1, 1) becomes MONTH(A1); any other argument list throws
 * UnsupportedTransformationException.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

import com.obvivio.common.breparser.engine.expr.FunctionExpr;

public class MonthFunctionConverter extends DefaultBreFunctionConverter {

	public MonthFunctionConverter(FunctionExpr expr) {
		super(expr);
	}

	protected String[] getExcelFunctionArguments(ExcelCellPopulator ecp,long rowId)
			throws PreparedBreBinding.UnsupportedTransformationException {
		String[] arguments = super.getExcelFunctionArguments(ecp,rowId);
		if (!(arguments.length == 1 || (arguments.length == 2 && "1"
				.equals(arguments[1].trim())))) {
			throw new PreparedBreBinding.UnsupportedTransformationException(
					"The arguments of MONTH function are not applicabe for Excel");
		}
		return new String[] { arguments[0] };
	}

}
