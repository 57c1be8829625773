/*
 * Turns a binding name and row id into cell reference text; the factories return a fixed-reference
 * populator or one backed by a ResultSetView.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

public abstract class ExcelCellPopulator {

	public abstract String populateCell(String bindingName,long rowId);

	static public ExcelCellPopulator getDummy() {
		return new DummyPopulator();
	}

	public static ExcelCellPopulator fromResultSetView(ResultSetView rsv) {
		return new PopulatorFromResultSetView(rsv);
	}
}
