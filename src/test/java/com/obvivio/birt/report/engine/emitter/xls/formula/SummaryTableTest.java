package com.obvivio.birt.report.engine.emitter.xls.formula;

import static org.junit.Assert.assertEquals;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.obvivio.birt.report.engine.emitter.xls.ReportRendering;

public class SummaryTableTest
{

	/**
	 * summary-tables.rptdesign: a table without detail rows waits for the item that lays its rows
	 * out, and so does a second one bound to the first; once the detail table comes (rows 3-7), all
	 * three totals are formulas over its cells.
	 */
	@Test
	public void summaryTablesReadTheRowsOfALaterDetailTable( ) throws Exception
	{
		HSSFWorkbook workbook = ReportRendering.render( "summary-tables.rptdesign", null );
		HSSFSheet sheet = workbook.getSheetAt( 0 );
		for ( int row : new int[]{ 0, 1, 7 } )
		{
			HSSFCell total = sheet.getRow( row ).getCell( 0 );
			assertEquals( "SUM(Report!$A$3:$A$7)", total.getCellFormula( ) );
			assertEquals( 105, total.getNumericCellValue( ), 0 );
		}
	}
}
