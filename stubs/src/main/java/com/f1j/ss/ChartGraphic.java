/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the graphic of a chart (HSSF cannot write charts; a stand-in that keeps what is set on it and shows it as a text box). */
package com.f1j.ss;

/**
 * The graphic of a chart shape, formatted by a chart generator. HSSF cannot write charts, so
 * this keeps what is set on it and shows it in the workbook, at the chart's anchor, as a text
 * box.
 */
public interface ChartGraphic
{

	/** Sets the chart type, e.g. "Bar Chart (Side-by-side)". */
	void setChartType( String type );

	void setTitle( String title );

	/** Sets the spreadsheet number format of the categories. */
	void setCategoryFormat( String format );

	/**
	 * Adds a series.
	 * 
	 * @param values
	 *            the cell range of its values, e.g. DS1!$C$2:$C$6
	 * @param categories
	 *            the cell range of its categories, or null
	 */
	void addSeries( String name, String values, String categories );
}
