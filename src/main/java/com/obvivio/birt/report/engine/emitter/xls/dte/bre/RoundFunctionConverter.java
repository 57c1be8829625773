/*
 * Converts ROUND, ROUNDUP and ROUNDDOWN, adding a second argument of 0 when only one is given, so
 * ROUND(A1) becomes ROUND(A1, 0); other argument counts pass through unchanged.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

import com.obvivio.common.breparser.engine.expr.FunctionExpr;

public class RoundFunctionConverter extends DefaultBreFunctionConverter {

	public RoundFunctionConverter(FunctionExpr expr) {
		super(expr);
	}

	protected String[] getExcelFunctionArguments(ExcelCellPopulator ecp, long rowId)
			throws PreparedBreBinding.UnsupportedTransformationException {
		String[] arguments = super.getExcelFunctionArguments(ecp,rowId);
		if(arguments.length == 1) {
			String[] result = new String[2];
			result[0] = arguments[0];
			result[1] = "0";
			return result;
		}
		return arguments;
	}

}
