package com.obvivio.birt.report.engine.emitter.xls.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obvivio.birt.report.engine.emitter.xls.ReportRendering;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFTextbox;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.junit.Test;

/**
 * A bar chart of amount by product becomes a live chart whose series reads the chart's
 * columns on a data sheet (in the stubs a text box names the ranges); with
 * excelRenderOption.ExportChartsAsImages=true it stays a picture.
 */
public class ExcelChartUtilTest
{

	@Test
	public void chartReadsItsDataSheetOrStaysAPicture( ) throws Exception
	{
		HSSFWorkbook book = ReportRendering.render( "chart.rptdesign", null );
		List<HSSFShape> shapes = book.getSheetAt( 0 ).getDrawingPatriarch( ).getChildren( );
		// Exactly one shape, the text box that names the series' ranges.
		assertEquals( 1, shapes.size( ) );
		String text = ( (HSSFTextbox) shapes.get( 0 ) ).getString( ).getString( );
		assertTrue( text, text.contains( "Bar Chart" ) && text.contains( "Amount by product" ) );
		// Each range is one token without spaces, either a single area or a union in parentheses.
		Matcher series = Pattern.compile( "values (\\S+), categories (\\S+)" ).matcher( text );
		assertTrue( text, series.find( ) );
		// One value per result row, in order. The categories repeat because this chart does not
		// group them.
		assertEquals( "[120.5, 80.0, 200.0, 45.25, 60.0]", cells( book, series.group( 1 ) ).toString( ) );
		assertEquals( "[Apples, Pears, Apples, Plums, Pears]", cells( book, series.group( 2 ) ).toString( ) );

		book = ReportRendering.render( "chart.rptdesign", Collections
				.<String, Object> singletonMap( "excelRenderOption.ExportChartsAsImages", Boolean.TRUE ) );
		shapes = book.getSheetAt( 0 ).getDrawingPatriarch( ).getChildren( );
		assertEquals( 1, shapes.size( ) );
		// As an image the chart is a picture, not a text box.
		assertTrue( shapes.get( 0 ) instanceof HSSFPicture );
	}

	/**
	 * Categories grouped with an aggregate name the first cell of each group, values on the
	 * group's aggregate column; a cube chart whose category is a level under another gets a pivot
	 * with a row item per pair of the two levels.
	 */
	@Test
	public void groupedCategoriesAndNestedCubeLevelsShowWhatTheChartShows( ) throws Exception
	{
		HSSFWorkbook book = ReportRendering.render( "chart-groups.rptdesign", null );
		StringBuilder text = new StringBuilder( );
		// The text of every box is joined, so each find() moves on to the next series in any box.
		for ( HSSFShape shape : book.getSheetAt( 0 ).getDrawingPatriarch( ).getChildren( ) )
		{
			text.append( ( (HSSFTextbox) shape ).getString( ).getString( ) ).append( '\n' );
		}
		Matcher series = Pattern.compile( "values (\\S+), categories (\\S+)" ).matcher( text );
		assertTrue( text.toString( ), series.find( ) );
		// Grouped categories give one cell per group, four products in all.
		assertEquals( "[Bolts, Nuts, Screws, Washers]", cells( book, series.group( 2 ) ).toString( ) );
		assertEquals( "[56.0, 13.7, 13.1, 3.05]", cells( book, series.group( 1 ) ).toString( ) );
		// The second series found reads another column of four values.
		assertTrue( text.toString( ), series.find( ) );
		assertEquals( "[310.0, 165.0, 153.0, 87.0]", cells( book, series.group( 1 ) ).toString( ) );

		Matcher pivot = Pattern.compile( "Pivot chart over (\\S+)" ).matcher( text );
		assertTrue( text.toString( ), pivot.find( ) );
		AreaReference area = new AreaReference( pivot.group( 1 ) );
		HSSFSheet sheet = book.getSheet( area.getFirstCell( ).getSheetName( ) );
		Set<String> items = new TreeSet<String>( );
		String warehouse = null;
		// The area's first row is its header row, so reading starts one row below it.
		for ( int r = area.getFirstCell( ).getRow( ) + 1; r <= area.getLastCell( ).getRow( ); r++ )
		{
			HSSFRow row = sheet.getRow( r );
			// A warehouse's name stands only in its first row. Later rows without it carry the
			// last name seen.
			warehouse = row.getCell( 0 ) == null ? warehouse : row.getCell( 0 ).toString( );
			if ( row.getCell( 1 ) != null )
			{
				// The TreeSet sorts the items, so the check does not depend on the order of rows
				// in the area.
				items.add( warehouse + " " + row.getCell( 1 ) + " " + row.getCell( 2 ) );
			}
		}
		assertEquals( "[Bergen Bolts 30.0, Bergen Nuts 10.0, Bergen Washers 0.8, Oslo Bolts 20.0, "
				+ "Oslo Nuts 3.7, Oslo Screws 1.1, Trondheim Bolts 6.0, Trondheim Screws 12.0, "
				+ "Trondheim Washers 2.25]", items.toString( ) );
	}

	/**
	 * @return the values of the cells of a column range such as DS1!$B$2:$B$6, or of a union
	 *         such as (DS1!$B$2,DS1!$B$7)
	 */
	private static List<String> cells( HSSFWorkbook book, String range )
	{
		List<String> values = new ArrayList<String>( );
		// The parentheses of a union are removed, and each comma-separated part is read as its own
		// area.
		for ( String part : range.replaceAll( "[()]", "" ).split( "," ) )
		{
			for ( CellReference cell : new AreaReference( part ).getAllReferencedCells( ) )
			{
				HSSFCell value = book.getSheet( cell.getSheetName( ) ).getRow( cell.getRow( ) )
						.getCell( cell.getCol( ) );
				// A formula cell is read by its computed number, since its text would be the
				// formula itself. Other cells give their display text.
				values.add( value.getCellType( ) == Cell.CELL_TYPE_FORMULA ? String.valueOf( value
						.getNumericCellValue( ) ) : value.toString( ) );
			}
		}
		return values;
	}
}
