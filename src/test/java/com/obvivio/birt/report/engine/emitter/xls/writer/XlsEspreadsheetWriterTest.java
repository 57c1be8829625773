package com.obvivio.birt.report.engine.emitter.xls.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.junit.Test;

import com.obvivio.birt.report.engine.emitter.xls.ReportRendering;

public class XlsEspreadsheetWriterTest
{

	/**
	 * A design with a span, fonts, colours, borders, alignment, number and date formats, a
	 * rounding mode, an image, a URL and a bookmark link, bookmarks on a cell and a row, a null
	 * value under a text transform and a page break gives a workbook that holds each as the report
	 * set it, one sheet per page.
	 */
	@Test
	public void writesFormatsLinksImagesAndSheets( ) throws Exception
	{
		// With multipleSheet on, each page becomes its own sheet; the design's page break gives
		// two.
		HSSFWorkbook workbook = ReportRendering.render( "formats.rptdesign",
				Collections.<String, Object> singletonMap( "excelRenderOption.multipleSheet",
						Boolean.TRUE ) );
		assertEquals( 2, workbook.getNumberOfSheets( ) );
		HSSFSheet sheet = workbook.getSheetAt( 0 );
		assertEquals( "Second page", workbook.getSheetAt( 1 ).getRow( 0 ).getCell( 0 )
				.getStringCellValue( ) );
		// The span in the first row is the first merged region.
		assertEquals( "A1:B1", sheet.getMergedRegion( 0 ).formatAsString( ) );

		HSSFCell title = sheet.getRow( 0 ).getCell( 0 );
		HSSFCellStyle style = title.getCellStyle( );
		HSSFFont font = style.getFont( workbook );
		assertEquals( "Arial", font.getFontName( ) );
		assertEquals( 14, font.getFontHeightInPoints( ) );
		assertEquals( HSSFFont.BOLDWEIGHT_BOLD, font.getBoldweight( ) );
		assertTrue( font.getItalic( ) );
		assertEquals( HSSFFont.U_SINGLE, font.getUnderline( ) );
		// getHexString gives each channel as up to four hex digits, so "0:0:FFFF" is pure blue.
		assertEquals( "0:0:FFFF", color( workbook, font.getColor( ) ) );
		assertEquals( "FFFF:FFFF:0", color( workbook, style.getFillForegroundColor( ) ) );
		assertEquals( HSSFCellStyle.BORDER_THIN, style.getBorderTop( ) );
		assertEquals( "FFFF:0:0", color( workbook, style.getTopBorderColor( ) ) );
		assertEquals( HSSFCellStyle.BORDER_DOUBLE, style.getBorderLeft( ) );
		assertEquals( HSSFCellStyle.ALIGN_CENTER, style.getAlignment( ) );
		assertEquals( HSSFCellStyle.VERTICAL_TOP, style.getVerticalAlignment( ) );
		// Row height is in twips, 1/20 point: 720 is 36 points.
		assertEquals( 720, sheet.getRow( 0 ).getHeight( ) );

		assertEquals( 1234.5, sheet.getRow( 1 ).getCell( 0 ).getNumericCellValue( ), 0 );
		assertTrue( sheet.getRow( 1 ).getCell( 0 ).getCellStyle( ).getDataFormatString( )
				.startsWith( "#,##0.00" ) );
		assertTrue( sheet.getRow( 1 ).getCell( 1 ).getCellStyle( ).getDataFormatString( )
				.startsWith( "0.0%" ) );
		HSSFCell date = sheet.getRow( 1 ).getCell( 2 );
		// Dates are stored as day serial numbers; a delta of 0 holds only when the date has no
		// time part.
		assertEquals( 45429, date.getNumericCellValue( ), 0 );
		assertTrue( date.getCellStyle( ).getDataFormatString( ).endsWith( "dd/MM/yyyy" ) );

		Hyperlink url = sheet.getRow( 2 ).getCell( 0 ).getHyperlink( );
		assertEquals( Hyperlink.LINK_URL, url.getType( ) );
		assertEquals( "https://example.com/", url.getAddress( ) );
		Hyperlink bookmark = sheet.getRow( 2 ).getCell( 1 ).getHyperlink( );
		assertEquals( Hyperlink.LINK_DOCUMENT, bookmark.getType( ) );
		assertEquals( "top", bookmark.getAddress( ) );
		// Bookmarks become workbook names with absolute references; a row bookmark covers the
		// row's cells A to D.
		assertEquals( "Report!$A$1", workbook.getName( "top" ).getRefersToFormula( ) );
		assertEquals( "Report!$A$2:$D$2", workbook.getName( "numbers" ).getRefersToFormula( ) );
		// a null value under uppercase: an empty cell that keeps its style; dotted is code 4,
		// which POI 3.9 names BORDER_HAIR
		HSSFCell none = sheet.getRow( 2 ).getCell( 2 );
		assertEquals( HSSFCell.CELL_TYPE_BLANK, none.getCellType( ) );
		assertEquals( "FFFF:FFFF:0",
				color( workbook, none.getCellStyle( ).getFillForegroundColor( ) ) );
		assertEquals( 4, none.getCellStyle( ).getBorderBottom( ) );
		// HALF_DOWN takes only a half down: 2.3451 to two digits is 2.35
		assertEquals( 2.35, sheet.getRow( 3 ).getCell( 0 ).getNumericCellValue( ), 0 );

		assertEquals( 1, workbook.getAllPictures( ).size( ) );
		HSSFPrintSetup setup = sheet.getPrintSetup( );
		assertTrue( setup.getLandscape( ) );
		assertEquals( HSSFPrintSetup.A4_PAPERSIZE, setup.getPaperSize( ) );
		// Margins are in inches; the tolerance allows for unit conversion.
		assertEquals( 1.0, sheet.getMargin( HSSFSheet.LeftMargin ), 0.01 );
	}

	/**
	 * Colours are compared through the palette entry rather than the index, because the index a
	 * colour gets depends on the order colours were added.
	 */
	private static String color( HSSFWorkbook workbook, short index )
	{
		HSSFColor color = workbook.getCustomPalette( ).getColor( index );
		return color.getHexString( );
	}
}
