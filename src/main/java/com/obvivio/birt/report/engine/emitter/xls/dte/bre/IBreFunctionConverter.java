/*
 * Writes a BRE function call as Excel formula text, using the given populator for cell references.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

public interface IBreFunctionConverter {

	public String generateFormulaText(ExcelCellPopulator ecp, long rowId)
			throws PreparedBreBinding.UnsupportedTransformationException;

}
