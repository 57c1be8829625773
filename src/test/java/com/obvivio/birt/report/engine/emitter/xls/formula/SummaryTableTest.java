package com.obvivio.birt.report.engine.emitter.xls.formula;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;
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
		// Rows 0 and 1 are the two summary tables, which come before the detail table, so their
		// formulas point forward. Row 7 comes right after the detail rows.
		for ( int row : new int[]{ 0, 1, 7 } )
		{
			HSSFCell total = sheet.getRow( row ).getCell( 0 );
			assertEquals( "SUM(Report!$A$3:$A$7)", total.getCellFormula( ) );
			assertEquals( 105, total.getNumericCellValue( ), 0 );
		}
	}

	/**
	 * summary-own-data-set.rptdesign: a table without detail rows on a result set of its own has no
	 * rows for a formula to read, so its SUM keeps its value, and the writer logs no error.
	 */
	@Test
	public void summaryTableOnItsOwnResultSetKeepsItsValue( ) throws Exception
	{
		// Collects every SEVERE record the writer's logger gets during the render.
		final List<String> errors = new ArrayList<String>( );
		Handler handler = new Handler( )
		{

			public void publish( LogRecord record )
			{
				if ( record.getLevel( ) == Level.SEVERE )
					errors.add( record.getMessage( ) );
			}

			public void flush( )
			{
			}

			public void close( )
			{
			}
		};
		Logger logger = Logger.getLogger( IExcelWriter.class.getName( ) );
		logger.addHandler( handler );
		try
		{
			HSSFWorkbook workbook = ReportRendering.render( "summary-own-data-set.rptdesign", null );
			HSSFCell total = workbook.getSheetAt( 0 ).getRow( 0 ).getCell( 1 );
			// A plain number, not a formula.
			assertEquals( HSSFCell.CELL_TYPE_NUMERIC, total.getCellType( ) );
			assertEquals( 112, total.getNumericCellValue( ), 0 );
		}
		finally
		{
			// The logger outlives the test, so the handler is removed even when an assertion
			// fails.
			logger.removeHandler( handler );
		}
		// Comparing the list's text shows any logged messages if this fails.
		assertEquals( "[]", errors.toString( ) );
	}
}
