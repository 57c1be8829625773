/* Replacement, written for this project, of the outside chart-to-spreadsheet API: XlsChartGenerator (declaration; formats a spreadsheet chart from a chart item). */
package com.obvivio.birt.chart.reportitem.excel;

import com.f1j.ss.BookModel;
import com.f1j.ss.ChartGraphic;
import com.f1j.ss.Range;
import com.f1j.ss.Sheet;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.util.F1Exception;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * An {@link ExcelChartGenerator} that formats charts of an Excel 97 workbook.
 */
public interface XlsChartGenerator extends ExcelChartGenerator
{

	/**
	 * Gives the generator the emitter's helper.
	 */
	void setUp( ExcelChartHelper helper ) throws F1Exception, BirtException;

	/**
	 * @return whether this chart can be written as a pivot chart
	 */
	boolean isPivotSupported( ) throws F1Exception, BirtException;

	/**
	 * Formats the spreadsheet chart from the chart model.
	 * 
	 * @param resultSet
	 *            the data sheet ranges of the series, or null (pivot charts, no data sheet)
	 */
	void formatExcelChart( ChartGraphic chart, ExcelChartResultSet resultSet )
			throws F1Exception, BirtException;

	/**
	 * Formats a chart that has no data.
	 */
	void formatEmptyChart( ChartGraphic chart ) throws F1Exception, BirtException;

	/**
	 * Builds, on the pivot sheet, the pivot table that a pivot chart of this chart is based on.
	 * 
	 * @param dataRange
	 *            the list range of the data sheet, header row included
	 */
	PivotRange generatePivotRange( ExtendedItemHandle handle, BookModel book, Sheet pivotSheet,
			Range dataRange ) throws F1Exception, BirtException;
}
