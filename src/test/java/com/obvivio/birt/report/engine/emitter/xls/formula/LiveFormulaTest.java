package com.obvivio.birt.report.engine.emitter.xls.formula;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.junit.Test;

import com.obvivio.birt.report.engine.emitter.xls.ReportRendering;

/**
 * live-formulas.rptdesign: amounts East 10, 30, 20 (rows 1-3) and West 5, 40 (rows 5-6), a group
 * footer per region in rows 4 and 7 and the table footer in row 8, each with SUM, AVE, COUNT, MAX,
 * RUNNINGSUM and RANK in columns B to G.
 */
public class LiveFormulaTest
{

	/**
	 * Sheet rows are one-based here, so East is zero-based rows 0-2 and West is rows 4-5.
	 */
	private static final String EAST = "Report!$B$1:$B$3";

	private static final String WEST = "Report!$B$5:$B$6";

	/**
	 * Each aggregation cell holds BIRT's value and a formula over the detail cells of its group or
	 * of the table, which Excel computes to the same value.
	 */
	@Test
	public void aggregationsAreFormulasOverTheirDetailCells( ) throws Exception
	{
		HSSFWorkbook workbook = ReportRendering.render( "live-formulas.rptdesign", null );
		HSSFSheet sheet = workbook.getSheetAt( 0 );
		// getRow(3) is East's footer. RANK ranks the last value, 20, among 10, 30 and 20 in
		// ascending order, which gives 2. For West, 40 among 5 and 40 also ranks 2.
		assertRow( sheet.getRow( 3 ), EAST, "Report!$B$3", 60, 20, 3, 30, 60, 2 );
		assertRow( sheet.getRow( 6 ), WEST, "Report!$B$6", 45, 22.5, 2, 40, 45, 2 );
		HSSFRow total = sheet.getRow( 7 );
		// The table's range is a union of the two groups' areas, so the footer row between them
		// (row 4) is not counted.
		String all = EAST + "," + WEST;
		assertFormula( total, 1, "SUM(" + all + ")", 105 );
		assertFormula( total, 2, "AVERAGE(" + all + ")", 21 );
		assertFormula( total, 3, "COUNTA(" + all + ")", 5 );
		assertFormula( total, 4, "MAXA(" + all + ")", 40 );
		// RUNNINGSUM in the table footer runs over every row, so it matches SUM.
		assertFormula( total, 5, "SUM(" + all + ")", 105 );
		// RANK takes one range, and the table's rows lie in two areas: the value stays
		assertEquals( 5, total.getCell( 6 ).getNumericCellValue( ), 0 );
		HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator( workbook );
		// Every formula cell in the footers must hold the value Excel computes from it. The RANK
		// total is a plain number and is skipped.
		for ( HSSFRow row : new HSSFRow[]{ sheet.getRow( 3 ), sheet.getRow( 6 ), total } )
		{
			for ( Cell cell : row )
			{
				if ( cell.getCellType( ) == Cell.CELL_TYPE_FORMULA )
				{
					// The formula text is the assertion message, so a failure shows which cell
					// differs.
					assertEquals( cell.getCellFormula( ), cell.getNumericCellValue( ),
							evaluator.evaluate( cell ).getNumberValue( ), 0 );
				}
			}
		}
	}

	/**
	 * With live formulas off, the same cells hold the values only.
	 */
	@Test
	public void liveFormulasOffWritesValuesOnly( ) throws Exception
	{
		HSSFWorkbook workbook = ReportRendering.render( "live-formulas.rptdesign",
				Collections.<String, Object> singletonMap( "excelRenderOption.EnableLiveFormula",
						Boolean.FALSE ) );
		// Without live formulas there is no data sheet either.
		assertEquals( 1, workbook.getNumberOfSheets( ) );
		double[][] values = { { 60, 20, 3, 30, 60, 2 }, { 45, 22.5, 2, 40, 45, 2 },
				{ 105, 21, 5, 40, 105, 5 } };
		int[] rows = { 3, 6, 7 };
		for ( int i = 0; i < rows.length; i++ )
		{
			for ( int column = 1; column <= 6; column++ )
			{
				HSSFCell cell = workbook.getSheetAt( 0 ).getRow( rows[i] ).getCell( column );
				assertEquals( Cell.CELL_TYPE_NUMERIC, cell.getCellType( ) );
				assertEquals( values[i][column - 1], cell.getNumericCellValue( ), 0 );
			}
		}
	}

	/**
	 * Columns B to G are cell indexes 1 to 6.
	 */
	private static void assertRow( HSSFRow row, String range, String last, double sum,
			double average, double count, double max, double runningSum, double rank )
	{
		assertFormula( row, 1, "SUM(" + range + ")", sum );
		assertFormula( row, 2, "AVERAGE(" + range + ")", average );
		assertFormula( row, 3, "COUNTA(" + range + ")", count );
		assertFormula( row, 4, "MAXA(" + range + ")", max );
		// running up to the footer's row, the group's last one
		assertFormula( row, 5, "SUM(" + range + ")", runningSum );
		// BIRT ranks in ascending order by default
		assertFormula( row, 6, "RANK(" + last + "," + range + ",TRUE)", rank );
	}

	private static void assertFormula( HSSFRow row, int column, String formula, double value )
	{
		HSSFCell cell = row.getCell( column );
		assertEquals( formula, cell.getCellFormula( ) );
		assertEquals( value, cell.getNumericCellValue( ), 0 );
	}
}
