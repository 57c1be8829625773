/*
 * Returns the cell reference "A1" for every binding and row, needing no data.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

class DummyPopulator extends ExcelCellPopulator {

	public String populateCell(String bindingName,long rowId){
		return "A1";
	}
}
