/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the workbook engine object (handed on to Apache POI HSSF). */
package com.f1j.swing.engine.ss;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.f1j.ss.Book;
import com.f1j.ss.BookModel;
import com.f1j.ss.BookView;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Document;
import com.f1j.ss.DrawingModel;
import com.f1j.ss.Range;
import com.f1j.ss.Sheet;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.pivot.PivotRangeModelImpl;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

/**
 * The workbook engine: an HSSF workbook, its active sheet, active cell and selection. Sheet-level
 * calls (print setup, column widths, row heights, ...) act on the active sheet. Rows and columns
 * are 0-based.
 */
public class JBook implements BookModel
{
	/** A URL scheme (two letters at least, so a drive letter is not one). */
	private static final Pattern URL_SCHEME = Pattern.compile( "[A-Za-z][A-Za-z0-9+.-]+:.*", Pattern.DOTALL );
	/** Highest row height Excel accepts, in twips (409.5 points). */
	private static final int MAX_ROW_HEIGHT = 8190;

	private final HSSFWorkbook workbook = new HSSFWorkbook( );
	private final Book book;
	private HSSFSheet active;
	private int activeRow;
	private int activeCol;
	private Range selection;
	private PivotRangeModelImpl pivotModel;
	/** Colours set on palette indexes above the HSSF palette (8..63); cells get the most similar one. */
	private final Map<Integer, Integer> extraColors = new HashMap<Integer, Integer>( );
	private final BookView bookView = new BookView( )
	{

		@Override
		public void setWindowRectangle( int x, int y, int width, int height )
		{
			// HSSF has no public window settings
		}
	};

	public JBook( Document document )
	{
		book = new Book( this, document );
	}

	/** Stub-internal: the HSSF workbook. */
	public HSSFWorkbook getWorkbook( )
	{
		return workbook;
	}

	/** Stub-internal: row of the active cell (setActiveCell). */
	public int getActiveRow( )
	{
		return activeRow;
	}

	/** Stub-internal: column of the active cell (setActiveCell). */
	public int getActiveCol( )
	{
		return activeCol;
	}

	/** Stub-internal: makes the range the selection that getSelectedRange returns. */
	public void setSelectedRange( Range range )
	{
		selection = range;
	}

	/**
	 * Starts a new workbook with one sheet, "Sheet1", which becomes the active sheet.
	 */
	public void initWorkbook( )
	{
		activate( workbook.createSheet( "Sheet1" ) );
	}

	/** Nothing to free. */
	public void destroy( )
	{
	}

	public BookView getBookView( ) throws F1Exception
	{
		return bookView;
	}

	/** HSSF has no view settings to store. */
	public void saveViewInfo( ) throws F1Exception
	{
	}

	public String getSheetName( int index ) throws F1Exception
	{
		try
		{
			return workbook.getSheetName( index );
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Invalid sheet index " + index, e );
		}
	}

	/**
	 * Adds a sheet after the last one, named "SheetN", and makes it the active sheet.
	 */
	public void insertSheet( ) throws F1Exception
	{
		int n = workbook.getNumberOfSheets( ) + 1;
		while ( workbook.getSheetIndex( "Sheet" + n ) >= 0 )
		{
			n++;
		}
		activate( workbook.createSheet( "Sheet" + n ) );
	}

	private void activate( HSSFSheet sheet )
	{
		active = sheet;
		int index = workbook.getSheetIndex( sheet );
		workbook.setActiveSheet( index );
		workbook.setSelectedTab( index );
	}

	private Sheet activeSheet( )
	{
		return book.getSheet( workbook.getSheetIndex( active ) );
	}

	/**
	 * Adds a hyperlink over the cells row1,col1..row2,col2 of the sheet.
	 *
	 * @param type 0 a place in the workbook (a defined name or cell reference), 1 and 3 a URL (a
	 *            target without a scheme is a file); other types add nothing
	 * @param toolTip not written: HSSF 3.9 has no screen tips
	 */
	public void addHyperlink( int sheet, int row1, int col1, int row2, int col2, String target, int type,
			String toolTip ) throws AccessDeniedException, InvalidArgumentException, F1Exception
	{
		int linkType;
		if ( type == 0 )
		{
			linkType = HSSFHyperlink.LINK_DOCUMENT;
		}
		else if ( type == 1 || type == 3 )
		{
			linkType = target.regionMatches( true, 0, "mailto:", 0, 7 ) ? HSSFHyperlink.LINK_EMAIL
					: URL_SCHEME.matcher( target ).matches( ) ? HSSFHyperlink.LINK_URL : HSSFHyperlink.LINK_FILE;
		}
		else
		{
			return;
		}
		try
		{
			HSSFHyperlink link = new HSSFHyperlink( linkType );
			link.setAddress( target );
			HSSFSheet s = workbook.getSheetAt( sheet );
			HSSFRow row = s.getRow( row1 ) != null ? s.getRow( row1 ) : s.createRow( row1 );
			HSSFCell cell = row.getCell( col1 ) != null ? row.getCell( col1 ) : row.createCell( col1 );
			cell.setHyperlink( link );
			link.setLastRow( row2 );
			link.setLastColumn( col2 );
		}
		catch ( RuntimeException e )
		{
			throw new InvalidArgumentException( "Cannot add the hyperlink to " + target + ": " + e.getMessage( ) );
		}
	}

	/**
	 * Defines (or redefines) a workbook name for a reference such as 'My Sheet'!$B$3:$D$7.
	 */
	public void setDefinedName( String name, String reference ) throws F1Exception
	{
		HSSFName n = workbook.getName( name );
		boolean created = n == null;
		try
		{
			if ( created )
			{
				n = workbook.createName( );
				n.setNameName( name );
			}
			n.setRefersToFormula( reference );
		}
		catch ( RuntimeException e )
		{
			if ( created )
			{
				// the name just created is the last one
				workbook.removeName( workbook.getNumberOfNames( ) - 1 );
			}
			throw new F1Exception( "Cannot define the name " + name + " as " + reference + ": " + e.getMessage( ), e );
		}
	}

	/**
	 * @param units 0: column widths in 1/256 of the width of a character (the only unit used)
	 */
	public void setColWidthUnits( short units ) throws F1Exception
	{
		if ( units != 0 )
		{
			throw new InvalidArgumentException( "Unsupported column width unit " + units );
		}
	}

	/**
	 * Sets the width of a column of the active sheet, in 1/256 of a character.
	 */
	public void setColWidth( int col, int width ) throws F1Exception
	{
		try
		{
			active.setColumnWidth( col, width );
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Invalid width " + width + " of column " + col + ": " + e.getMessage( ), e );
		}
	}

	private HSSFRow row( int row ) throws F1Exception
	{
		try
		{
			HSSFRow r = active.getRow( row );
			return r != null ? r : active.createRow( row );
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Invalid row " + row + ": " + e.getMessage( ), e );
		}
	}

	/**
	 * Sets the height of a row of the active sheet in twips (1/20 point).
	 */
	public void setRowHeight( int row, int height ) throws F1Exception
	{
		if ( height < 0 || height > MAX_ROW_HEIGHT )
		{
			throw new F1Exception( "Invalid row height " + height );
		}
		row( row ).setHeight( (short) height );
	}

	/**
	 * Switches a row of the active sheet to the default (automatic) height, or keeps its current
	 * height as a fixed one.
	 */
	public void setRowHeightAutomatic( int row, boolean automatic ) throws F1Exception
	{
		HSSFRow r = row( row );
		r.setHeight( automatic ? (short) -1 : r.getHeight( ) );
	}

	public void setShowGridLines( boolean show )
	{
		active.setDisplayGridlines( show );
	}

	public void setRightToLeft( boolean rightToLeft ) throws F1Exception
	{
		active.setRightToLeft( rightToLeft );
	}

	public void setPrintLandscape( boolean landscape )
	{
		active.getPrintSetup( ).setLandscape( landscape );
	}

	/**
	 * @param paper a BIFF paper code (Constants.kPaper*)
	 */
	public void setPrintPaperSize( short paper ) throws F1Exception
	{
		active.getPrintSetup( ).setPaperSize( paper );
	}

	/**
	 * Sets the page header (centered; the text may carry header codes such as &P); null leaves it.
	 */
	public void setPrintHeader( String header ) throws F1Exception
	{
		if ( header != null )
		{
			try
			{
				active.getHeader( ).setCenter( header );
			}
			catch ( RuntimeException e )
			{
				throw new F1Exception( "Invalid page header: " + e.getMessage( ), e );
			}
		}
	}

	/**
	 * Sets the page footer (centered); null leaves it.
	 */
	public void setPrintFooter( String footer ) throws F1Exception
	{
		if ( footer != null )
		{
			try
			{
				active.getFooter( ).setCenter( footer );
			}
			catch ( RuntimeException e )
			{
				throw new F1Exception( "Invalid page footer: " + e.getMessage( ), e );
			}
		}
	}

	public void setPrintLeftMargin( float inches )
	{
		active.setMargin( HSSFSheet.LeftMargin, inches );
	}

	public void setPrintRightMargin( float inches )
	{
		active.setMargin( HSSFSheet.RightMargin, inches );
	}

	public void setPrintTopMargin( float inches )
	{
		active.setMargin( HSSFSheet.TopMargin, inches );
	}

	public void setPrintBottomMargin( float inches )
	{
		active.setMargin( HSSFSheet.BottomMargin, inches );
	}

	public void setPrintHeaderMargin( float inches )
	{
		active.getPrintSetup( ).setHeaderMargin( inches );
	}

	public void setPrintFooterMargin( float inches )
	{
		active.getPrintSetup( ).setFooterMargin( inches );
	}

	// BookModel

	@Override
	public Book getBook( )
	{
		return book;
	}

	@Override
	public CellFormat getCellFormat( int row1, int col1, int row2, int col2 ) throws F1Exception
	{
		return activeSheet( ).getCellFormat( row1, col1, row2, col2 );
	}

	@Override
	public DrawingModel getDrawing( ) throws F1Exception
	{
		return (DrawingModel) activeSheet( ).getDrawing( );
	}

	/** Nothing to lock: a workbook is used by one thread. */
	@Override
	public void getLock( ) throws F1Exception
	{
	}

	@Override
	public void releaseLock( )
	{
	}

	/**
	 * @return the colour of a palette index (8..63, or one set above that) as 0xRRGGBB
	 */
	@Override
	public int getPaletteRGB( int index ) throws F1Exception
	{
		Integer extra = extraColors.get( index );
		if ( extra != null )
		{
			return extra;
		}
		HSSFColor color = index >= 8 && index <= 63 ? workbook.getCustomPalette( ).getColor( index ) : null;
		if ( color == null )
		{
			throw new F1Exception( "Invalid palette index " + index );
		}
		short[] t = color.getTriplet( );
		return ( t[0] << 16 ) | ( t[1] << 8 ) | t[2];
	}

	/**
	 * Sets a palette colour. HSSF has 56 palette slots, 8..63; a colour set on a higher index is
	 * kept for getPaletteRGB and cells in it get the most similar palette colour.
	 */
	@Override
	public void setPaletteRGB( int index, int red, int green, int blue ) throws F1Exception
	{
		if ( index > 63 )
		{
			extraColors.put( index, ( red << 16 ) | ( green << 8 ) | blue );
			return;
		}
		if ( index < 8 )
		{
			throw new F1Exception( "Invalid palette index " + index );
		}
		HSSFPalette palette = workbook.getCustomPalette( );
		palette.setColorAtIndex( (short) index, (byte) red, (byte) green, (byte) blue );
	}

	/** The pivot-table model of this book, one per book. */
	@Override
	public PivotRangeModel getPivotRangeModel( ) throws F1Exception
	{
		if ( pivotModel == null )
		{
			pivotModel = new PivotRangeModelImpl( this );
		}
		return pivotModel;
	}

	/**
	 * @return the selection (set by setSelection or setSelectedRange), A1 of the active sheet if
	 *         none was made
	 */
	@Override
	public Range getSelectedRange( ) throws F1Exception
	{
		if ( selection == null )
		{
			selection = activeSheet( ).getRange( 0, 0, 0, 0 );
		}
		return selection;
	}

	/** Selects row1,col1..row2,col2 of the active sheet. */
	@Override
	public void setSelection( int row1, int col1, int row2, int col2 ) throws F1Exception
	{
		selection = activeSheet( ).getRange( row1, col1, row2, col2 );
	}

	@Override
	public void setActiveCell( int row, int col ) throws F1Exception
	{
		activeRow = row;
		activeCol = col;
	}

	/** @return the index (0-based) of the active sheet */
	@Override
	public int getSheet( ) throws F1Exception
	{
		return workbook.getSheetIndex( active );
	}

	/** Makes the sheet at the index (0-based) the active sheet. */
	@Override
	public void setSheet( int index ) throws F1Exception
	{
		if ( index < 0 || index >= workbook.getNumberOfSheets( ) )
		{
			throw new F1Exception( "Invalid sheet index " + index );
		}
		activate( workbook.getSheetAt( index ) );
	}

	@Override
	public void setText( int row, int col, String text ) throws F1Exception
	{
		activeSheet( ).setText( row, col, text );
	}
}
