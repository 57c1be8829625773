package com.obvivio.birt.report.engine.emitter.xls.util;

import static com.obvivio.birt.report.engine.emitter.xls.ReportRendering.render;
import static com.obvivio.birt.report.engine.emitter.xls.ReportRendering.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class ExcelPivotTableUtilTest
{

	private static final String DESIGN = "pivot-crosstab.rptdesign";

	/**
	 * The crosstab becomes a data sheet of the cube's facts and, where it stood, a pivot table
	 * with its dimensions, the year and month levels grouped from one merged date, both measures,
	 * subtotals, grand totals with the crosstab's labels and its empty-cell text.
	 */
	@Test
	public void crosstabBecomesPivotTableOverHiddenDataSheet( ) throws Exception
	{
		HSSFWorkbook workbook = render( DESIGN, null );
		assertEquals( "DS1", workbook.getSheetName( 1 ) );
		assertTrue( workbook.isSheetHidden( 1 ) );
		HSSFSheet facts = workbook.getSheetAt( 1 );
		// The date is split into __year_part and __month_part and rebuilt in
		// __mergeddate_year_month. Each measure column name carries the levels it is taken at.
		assertEquals( "region, country, __year_part, __month_part, amount_Geo/country_Period/month, "
				+ "top_Geo/country_Period/month, __mergeddate_year_month", text( facts.getRow( 0 ) ) );
		// The date is built from the same row's year (C) and month (D), with day 1 and time 0.
		// Quotes are removed so a quoted sheet name passes too.
		assertEquals( "DATE(DS1!$C$2,DS1!$D$2,1)+TIME(0,0,0)", facts.getRow( 1 ).getCell( 6 )
				.getCellFormula( ).replace( "'", "" ) );

		HSSFSheet pivot = workbook.getSheetAt( 0 );
		// The grand total columns carry the crosstab's labels, "All periods" and "Total top".
		assertEquals( "2020.0, 2021.0, All periods, Total top", text( pivot.getRow( 1 ) ) );
		assertEquals( "1.0, 2.0, 1.0, 3.0", text( pivot.getRow( 2 ) ) );
		// Months 1 and 2 of 2020 and months 1 and 3 of 2021 give four Amount and Top pairs, then
		// the grand totals. "-" is the empty-cell text for months without facts.
		assertEquals( "America, Canada, -, -, -, -, -, -, 5.0, 5.0, 5.0, 5.0",
				text( pivot.getRow( 4 ) ) );
		assertEquals( "America Total, -, -, 30.0, 30.0, 35.0, 35.0, 5.0, 5.0, 70.0, 35.0",
				text( pivot.getRow( 6 ) ) );
		// The Amount totals add up across the months: 30 + 31 + 35 + 20 = 116. The Top total, 35,
		// is not the sum of its cells.
		assertEquals( "All regions, 30.0, 20.0, 31.0, 30.0, 35.0, 35.0, 20.0, 15.0, 116.0, 35.0",
				text( pivot.getRow( 10 ) ) );
	}

	/**
	 * A cube without facts shows the empty-pivot message; hideDataSheets=false shows the data
	 * sheet.
	 */
	@Test
	public void emptyCubeShowsMessageAndVisibleDataSheet( ) throws Exception
	{
		// "empty" is a report parameter, passed apart from the render options.
		Map<String, Object> parameters = new HashMap<String, Object>( );
		parameters.put( "empty", Boolean.TRUE );
		HSSFWorkbook workbook = render( DESIGN, Collections.<String, Object> singletonMap(
				"excelRenderOption.hideDataSheets", Boolean.FALSE ), parameters );
		assertEquals( "No data to show in the pivot table.", text( workbook.getSheetAt( 0 )
				.getRow( 0 ) ) );
		// The message is merged across A1:D4.
		assertEquals( "A1:D4", workbook.getSheetAt( 0 ).getMergedRegion( 0 ).formatAsString( ) );
		assertFalse( workbook.isSheetHidden( 1 ) );
	}

	/**
	 * A chart inside a crosstab that becomes a pivot table is left out with the crosstab's cells,
	 * so the only data sheet holds the cube's facts.
	 */
	@Test
	public void chartInsidePivotTableGetsNoDataSheet( ) throws Exception
	{
		HSSFWorkbook workbook = render( "chart-in-crosstab.rptdesign", null );
		assertEquals( 2, workbook.getNumberOfSheets( ) );
		// The chart's columns get no sheet of their own, so DS1 holds just the cube's region and
		// amount.
		assertEquals( "region, amount_Geo/region", text( workbook.getSheet( "DS1" ).getRow( 0 ) ) );
	}

	/**
	 * With pivot tables off the crosstab comes out as plain cells and needs no data sheet.
	 */
	@Test
	public void crosstabAsPlainCellsWhenPivotTablesAreOff( ) throws Exception
	{
		HSSFWorkbook workbook = render( DESIGN, Collections.<String, Object> singletonMap(
				"excelRenderOption.EnablePivotTable", Boolean.FALSE ) );
		// Only the layout sheet.
		assertEquals( 1, workbook.getNumberOfSheets( ) );
		HSSFSheet sheet = workbook.getSheetAt( 0 );
		assertEquals( "Amount, Top, Amount, Top, Amount, Top, Amount, Top, Amount, Top",
				text( sheet.getRow( 2 ) ) );
		// The crosstab's own labels and its empty-cell text appear in place of the pivot table.
		assertEquals( "Region total, 30.0, 20.0, 1.0, 1.0, -, -, 15.0, 15.0, 46.0, 20.0",
				text( sheet.getRow( 8 ) ) );
	}
}
