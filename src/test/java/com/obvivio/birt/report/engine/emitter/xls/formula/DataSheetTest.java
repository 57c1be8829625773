package com.obvivio.birt.report.engine.emitter.xls.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.obvivio.birt.report.engine.emitter.xls.ReportRendering;

public class DataSheetTest
{

	/**
	 * data-sheet.rptdesign: the amounts that the summary table's SUM reads are laid out nowhere, so
	 * they go to a hidden data sheet DS1 after the layout sheet, a header row and one row per
	 * result row, and the formula refers to it; hideDataSheets=false shows the sheet.
	 */
	@Test
	public void formulaReadsTheResultSetOnAHiddenDataSheet( ) throws Exception
	{
		HSSFWorkbook workbook = ReportRendering.render( "data-sheet.rptdesign", null );
		// The layout sheet plus exactly one data sheet.
		assertEquals( 2, workbook.getNumberOfSheets( ) );
		assertEquals( "DS1", workbook.getSheetName( 1 ) );
		assertTrue( workbook.isSheetHidden( 1 ) );
		HSSFSheet data = workbook.getSheetAt( 1 );
		// Row 0 holds the column names, and each result row i follows on row i + 1.
		assertEquals( "amount", data.getRow( 0 ).getCell( 0 ).getStringCellValue( ) );
		double[] amounts = { 10, 30, 20, 5, 40 };
		for ( int i = 0; i < amounts.length; i++ )
		{
			assertEquals( amounts[i], data.getRow( i + 1 ).getCell( 0 ).getNumericCellValue( ),
					0 );
		}
		HSSFCell total = workbook.getSheetAt( 0 ).getRow( 1 ).getCell( 0 );
		// Rows 2-6 are the five result rows under the header.
		assertEquals( "SUM('DS1'!$A$2:$A$6)", total.getCellFormula( ) );
		// The cell keeps BIRT's value, and Excel computes the same value from the data sheet: 10 +
		// 30 + 20 + 5 + 40 = 105.
		assertEquals( 105, total.getNumericCellValue( ), 0 );
		assertEquals( 105,
				new HSSFFormulaEvaluator( workbook ).evaluate( total ).getNumberValue( ), 0 );

		workbook = ReportRendering.render( "data-sheet.rptdesign", Collections
				.<String, Object> singletonMap( "excelRenderOption.hideDataSheets",
						Boolean.FALSE ) );
		assertFalse( workbook.isSheetHidden( 1 ) );
	}

	/**
	 * hidden-in-xls.rptdesign: the amount 5 is hidden in xls output, so the laid-out amounts are
	 * not all of them; the SUM reads a data sheet that holds every row instead. The data sheet's
	 * formulas over the laid-out amounts are saved with their computed values.
	 */
	@Test
	public void itemsHiddenInXlsAreReadFromADataSheet( ) throws Exception
	{
		HSSFWorkbook workbook = ReportRendering.render( "hidden-in-xls.rptdesign", null );
		HSSFCell amount = workbook.getSheet( "DS1" ).getRow( 1 ).getCell( 0 );
		// The data sheet cell refers back to the laid-out cell instead of copying it, and it keeps
		// the computed 10.
		assertEquals( "Report!$A$1", amount.getCellFormula( ) );
		assertEquals( 10, amount.getNumericCellValue( ), 0 );
		// Zero-based row 5 is the sixth sheet row.
		HSSFCell total = workbook.getSheetAt( 0 ).getRow( 5 ).getCell( 0 );
		assertEquals( "SUM('DS1'!$A$2:$A$6)", total.getCellFormula( ) );
		// 105 includes the hidden 5. The laid-out amounts alone would give 100.
		assertEquals( 105, new HSSFFormulaEvaluator( workbook ).evaluate( total ).getNumberValue( ),
				0 );
	}
}
