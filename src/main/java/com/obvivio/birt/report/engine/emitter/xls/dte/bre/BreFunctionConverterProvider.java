/*
 * Maps a parsed BRE function call to the converter that writes it as Excel formula text, matching
 * function names case-insensitively and returning null for names it does not handle.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

import com.obvivio.common.breparser.engine.expr.FunctionExpr;

public class BreFunctionConverterProvider {

	public static IBreFunctionConverter getConverter(FunctionExpr expr) {
		IBreFunctionConverter result;

		// A null expression yields null, the same result as an unsupported name.
		if (expr == null)
			return null;

		String funcName = expr.getFuncName();
		if ("IF".equalsIgnoreCase(funcName)) {
			// IF, NOT, CEILING, MOD, SQRT, ABS, YEAR, TODAY, NOW, LEFT, RIGHT, UPPER, LOWER, TRIM,
			// FIND, SEARCH and LEN use the default converter, which keeps the function name as
			// written and only converts the arguments.
			result = new DefaultBreFunctionConverter(expr);
		} else if ("NOT".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("ROUND".equalsIgnoreCase(funcName)) {
			// ROUND, ROUNDUP and ROUNDDOWN share a converter that supplies a digit count of 0 when
			// only one argument is given.
			result = new RoundFunctionConverter(expr);
		} else if ("ROUNDUP".equalsIgnoreCase(funcName)) {
			result = new RoundFunctionConverter(expr);
		} else if ("ROUNDDOWN".equalsIgnoreCase(funcName)) {
			result = new RoundFunctionConverter(expr);
		} else if ("CEILING".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("MOD".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("SQRT".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("ABS".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("YEAR".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("MONTH".equalsIgnoreCase(funcName)) {
			// MONTH and WEEKDAY get converters that reject argument lists they cannot pass to
			// Excel.
			result = new MonthFunctionConverter(expr);
		} else if ("WEEKDAY".equalsIgnoreCase(funcName)) {
			result = new WeekDayFunctionConverter(expr);
		} else if ("TODAY".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("NOW".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("LEFT".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("RIGHT".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("UPPER".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("LOWER".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("TRIM".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("FIND".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("SEARCH".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else if ("LEN".equalsIgnoreCase(funcName)) {
			result = new DefaultBreFunctionConverter(expr);
		} else {
			// PreparedBreBinding turns this null into an UnsupportedTransformationException for
			// the whole expression.
			result = null;
		}
		return result;
	}

}
