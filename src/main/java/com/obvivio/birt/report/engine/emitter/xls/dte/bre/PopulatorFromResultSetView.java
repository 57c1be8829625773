/*
 * Resolves each binding reference to the cell that ResultSetViewUtil.getCell reports for that row
 * in the wrapped ResultSetView; a null or empty answer makes that reference convert to null in
 * PreparedBreBinding.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetViewUtil;

class PopulatorFromResultSetView extends ExcelCellPopulator {

	private ResultSetView rsv;

	public PopulatorFromResultSetView(ResultSetView rsv) {
		this.rsv = rsv;
	}

	public String populateCell(String bindingName, long rowId) {
		return ResultSetViewUtil.getCell(rsv, rowId, bindingName);
	}

}
