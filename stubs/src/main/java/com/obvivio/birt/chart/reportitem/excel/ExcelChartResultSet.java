/* Replacement, written for this project, of the outside chart-to-spreadsheet API: ExcelChartResultSet (declaration; the emitter extends it to give a chart its data sheet ranges). */
package com.obvivio.birt.chart.reportitem.excel;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * The rows of a chart's data as written to a data sheet: cell ranges of its bindings and group
 * breaks. The emitter implements the hooks.
 */
public abstract class ExcelChartResultSet
{

	/**
	 * @param handle
	 *            the chart item
	 */
	public ExcelChartResultSet( ExtendedItemHandle handle )
	{
	}

	/**
	 * @return the cell address of the whole column bound to the binding, or null
	 */
	public abstract String getDataRange( String dataBinding );

	/**
	 * @return the cell address of the binding's column from startRow to endRow, or null
	 */
	public abstract String getDataRange( String dataBinding, long startRow, long endRow );

	/**
	 * @return the group boundaries from startRow at groupLevel, or null
	 */
	public abstract long[] getGroupBreaks( long startRow, int groupLevel );

	/**
	 * @return the number of data rows
	 */
	public abstract long getRowCount( );
}
