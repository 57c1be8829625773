/* Replacement, written for this project, of the outside chart-to-spreadsheet API: ExcelChartGenerator (declaration; the chart item's value that the emitter turns into a live chart). */
package com.obvivio.birt.chart.reportitem.excel;

import java.util.Set;

import org.eclipse.birt.core.exception.BirtException;

/**
 * A chart that can be written as a spreadsheet chart: the raw value of a chart item's content.
 */
public interface ExcelChartGenerator
{

	/**
	 * @return the column bindings the chart reads, so that they are written to the data sheet
	 */
	Set<String> getUsedBindings( ) throws BirtException;

	/**
	 * @return whether the chart carries its own embedded data
	 */
	boolean isEmbeddedDataUsed( );

	/**
	 * @return whether the chart is to become a pivot chart
	 */
	boolean isPivotChart( );
}
