/* Replacement, written for this project, of the outside chart-to-spreadsheet API: ExcelChartHelper (declaration; the emitter implements it). */
package com.obvivio.birt.chart.reportitem.excel;

import com.ibm.icu.util.ULocale;

/**
 * Services the emitter offers a chart generator.
 */
public interface ExcelChartHelper
{

	/**
	 * @return the date/time pattern converted for the spreadsheet, for the locale
	 */
	String localizeDateTimeFormat( String format, ULocale uLocale );
}
