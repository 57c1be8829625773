/*
 * Flattens the first sheet of the rendered sales example into one list of cell texts, row by row,
 * and compares it with the expected report content.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;

import com.obvivio.birt.report.engine.emitter.xls.ReportRendering;

public class XlsEspreadsheetEmitterTest
{

	/**
	 * The example renders through the engine to a workbook whose first sheet holds the report's
	 * values in the report's order.
	 */
	@Test
	public void rendersTheExampleToTheFirstSheet( ) throws Exception
	{
		HSSFWorkbook workbook = ReportRendering.render( "examples/sales.rptdesign", null );
		HSSFSheet sheet = workbook.getSheetAt( 0 );
		List<String> values = new ArrayList<String>( );
		for ( Row row : sheet )
		{
			for ( Cell cell : row )
			{
				// Any cell that is neither text nor blank is read as a number, so dates come out
				// as Excel serial days such as 45306.0.
				if ( cell.getCellType( ) == Cell.CELL_TYPE_STRING )
				{
					values.add( cell.getStringCellValue( ) );
				}
				else if ( cell.getCellType( ) != Cell.CELL_TYPE_BLANK )
				{
					values.add( String.valueOf( cell.getNumericCellValue( ) ) );
				}
			}
		}
		// The totals are sums of the amounts above them: 120.5 + 80.0 = 200.5, then 200.0 + 45.25
		// + 60.0 = 305.25, and 200.5 + 305.25 = 505.75.
		assertEquals( "[Sales by region, Region, Product, Amount, Sold, "
				+ "East, Apples, 120.5, 45306.0, East, Pears, 80.0, 45325.0, Region total, 200.5, "
				+ "West, Apples, 200.0, 45311.0, West, Plums, 45.25, 45360.0, West, Pears, 60.0, 45383.0, "
				+ "Region total, 305.25, Total, 505.75]", values.toString( ) );
	}
}
