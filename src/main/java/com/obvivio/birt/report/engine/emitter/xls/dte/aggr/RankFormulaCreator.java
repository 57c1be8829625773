package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

/**
 * Builds RANK(currentCell, range, order) and so needs the current cell that running aggregations
 * record.
 */
public class RankFormulaCreator {

	private static Logger logger = Logger.getLogger(RankFormulaCreator.class
			.getName());

	public static IExcelFormula create(ExcelFormulaHint hint)
			throws BirtException {
		assert hint != null && "RANK".equals(hint.getBirtAggrFunctionName()); //$NON-NLS-1$
		final String currentCell = hint.getCurrentCell();
		if (currentCell == null || currentCell.trim().length() == 0) {
			// The current cell is set only when the function is a running aggregation, so any
			// other setup is an error.
			throw new BirtException("Current cell is not set"); //$NON-NLS-1$
		}

		List<Object> arguments = new ArrayList<Object>();

		arguments.add(currentCell);
		arguments.add(hint.getCellRange());

		Object[] paramValues = hint.getParameterValues();
		// BIRT ranks in ascending order when no order is given, Excel in descending order, so the
		// order argument is always written; a value that cannot become a Boolean gives no formula.
		Boolean orderDirection = Boolean.TRUE;
		if (paramValues != null && paramValues.length > 0) {
			try {
				orderDirection = DataTypeUtil.toBoolean(paramValues[0]);
			} catch (BirtException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
				return null;
			}
		}
		arguments.add(orderDirection);

		final String text = Utils.createFormulaText("RANK", arguments.toArray()); //$NON-NLS-1$
		return new ExcelFormula(text);
	}

}
