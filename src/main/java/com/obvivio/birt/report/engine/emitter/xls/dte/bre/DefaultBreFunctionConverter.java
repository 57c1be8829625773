/*
 * Writes a function call as Excel text by keeping the BRE function name and converting each
 * argument subexpression through PreparedBreBinding.generateFormulaText; subclasses adjust the
 * argument list by overriding getExcelFunctionArguments.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

import java.util.ArrayList;
import java.util.List;

public class DefaultBreFunctionConverter implements IBreFunctionConverter {
	private FunctionExpr expr;

	public DefaultBreFunctionConverter(FunctionExpr expr) {
		assert expr != null;
		this.expr = expr;
	}

	public String generateFormulaText(ExcelCellPopulator ecp,long rowId)
			throws PreparedBreBinding.UnsupportedTransformationException {
		String funcName = getExcelFunctionName();
		StringBuffer sb = new StringBuffer(funcName);
		sb.append('(');
		String[] arguments = getExcelFunctionArguments(ecp, rowId);
		int i;// i will be used later after this loop
		// Arguments are joined with a comma and a space, so MOD with arguments A1 and B1 gives
		// "MOD(A1, B1)".
		for (i = 0; i < arguments.length - 1; i++) {
			sb.append(arguments[i]).append(',').append(' ');
		}
		// With no arguments the loop leaves i at 0, which differs from -1, so nothing is appended
		// and TODAY becomes "TODAY()".
		if (i == arguments.length - 1) {
			sb.append(arguments[i]);
		}
		sb.append(')');

		return sb.toString();
	}

	protected String getExcelFunctionName()
			throws PreparedBreBinding.UnsupportedTransformationException {
		return this.expr.getFuncName();
	}

	protected String[] getExcelFunctionArguments(ExcelCellPopulator ecp, long rowId)
			throws PreparedBreBinding.UnsupportedTransformationException {
		List<String> result = new ArrayList<String>();
		IBreExpression[] children = null;
		try {
			// Parse errors from reading the subexpressions, and from converting each one, are
			// rethrown as UnsupportedTransformationException with the original as cause.
			children = this.expr.getSubExpressions();
		} catch (BirtExpressionParseException e) {
			PreparedBreBinding.UnsupportedTransformationException ex = new PreparedBreBinding.UnsupportedTransformationException(
					e.getLocalizedMessage());
			ex.initCause(e);
			throw ex;
		}
		if (children != null) {
			for (IBreExpression child : children) {
				try {
					// The query definition is passed as null, so binding references inside
					// function arguments are never wrapped with date formatting.
					result.add(PreparedBreBinding.generateFormulaText(child, ecp, rowId, null));
				} catch (BirtExpressionParseException e) {
					PreparedBreBinding.UnsupportedTransformationException ex = new PreparedBreBinding.UnsupportedTransformationException(
							e.getLocalizedMessage());
					ex.initCause(e);
					throw ex;
				}
			}
		}
		return result.toArray(new String[0]);
	}

}
