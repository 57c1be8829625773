package com.obvivio.birt.report.engine.emitter.xls.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obvivio.birt.report.engine.emitter.xls.ReportRendering;

import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFTextbox;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.junit.Test;

/**
 * Job 5: a bar chart of amount by product becomes a live chart whose series reads the chart's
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
		assertEquals( 1, shapes.size( ) );
		String text = ( (HSSFTextbox) shapes.get( 0 ) ).getString( ).getString( );
		assertTrue( text, text.contains( "Bar Chart" ) && text.contains( "Amount by product" ) );
		Matcher series = Pattern.compile( "values (\\S+), categories (\\S+)" ).matcher( text );
		assertTrue( text, series.find( ) );
		assertEquals( "[120.5, 80.0, 200.0, 45.25, 60.0]", cells( book, series.group( 1 ) ).toString( ) );
		assertEquals( "[Apples, Pears, Apples, Plums, Pears]", cells( book, series.group( 2 ) ).toString( ) );

		book = ReportRendering.render( "chart.rptdesign", Collections
				.<String, Object> singletonMap( "excelRenderOption.ExportChartsAsImages", Boolean.TRUE ) );
		shapes = book.getSheetAt( 0 ).getDrawingPatriarch( ).getChildren( );
		assertEquals( 1, shapes.size( ) );
		assertTrue( shapes.get( 0 ) instanceof HSSFPicture );
	}

	/** @return the values of the cells of a column range such as DS1!$B$2:$B$6 */
	private static List<String> cells( HSSFWorkbook book, String range )
	{
		AreaReference area = new AreaReference( range );
		List<String> values = new ArrayList<String>( );
		for ( CellReference cell : area.getAllReferencedCells( ) )
		{
			values.add( book.getSheet( cell.getSheetName( ) ).getRow( cell.getRow( ) )
					.getCell( cell.getCol( ) ).toString( ) );
		}
		return values;
	}
}
