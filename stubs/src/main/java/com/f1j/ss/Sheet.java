/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a worksheet (handed on to Apache POI HSSF). */
package com.f1j.ss;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.f1j.drawing.Drawing;
import com.f1j.util.F1Exception;

import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * A worksheet. Rows and columns are 0-based; blocks are given as row1,col1..row2,col2, both ends
 * included.
 */
public class Sheet
{
	/** A typed-in number: digits with an optional fraction and exponent. */
	private static final Pattern NUMBER = Pattern.compile( "[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?" );
	/** Typed-in dates, tried in this order; the first four carry a time. */
	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "yyyy-MM-dd", "MM/dd/yyyy"};

	final Book book;
	final HSSFSheet hssf;
	private SheetDrawing drawing;
	/** Formulas that refer to sheets that do not exist yet, by cell (row << 16 | col). */
	final Map<Integer, String> pendingFormulas = new LinkedHashMap<Integer, String>( );
	/** Cells (row << 16 | col) holding formulas that refer to sheets by name. */
	final Set<Integer> sheetFormulas = new HashSet<Integer>( );
	/** Cells (row << 16 | col) whose formulas were set without a value; saving calculates them. */
	private final Set<Integer> uncalculatedFormulas = new HashSet<Integer>( );

	Sheet( Book book, HSSFSheet hssf )
	{
		this.book = book;
		this.hssf = hssf;
	}

	private HSSFWorkbook workbook( )
	{
		return book.jbook.getWorkbook( );
	}

	/**
	 * @return the cell at row,col, created if needed
	 */
	HSSFCell cell( int row, int col )
	{
		HSSFRow r = hssf.getRow( row );
		if ( r == null )
		{
			r = hssf.createRow( row );
		}
		HSSFCell c = r.getCell( col );
		if ( c == null )
		{
			c = r.createCell( col );
		}
		return c;
	}

	private HSSFCell cellOrError( int row, int col ) throws F1Exception
	{
		try
		{
			return cell( row, col );
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Invalid cell " + row + "," + col + ": " + e.getMessage( ), e );
		}
	}

	/** Style of a cell, the default style for a cell that does not exist. */
	HSSFCellStyle styleAt( int row, int col )
	{
		HSSFRow r = hssf.getRow( row );
		HSSFCell c = r == null ? null : r.getCell( col );
		return c != null ? c.getCellStyle( ) : workbook( ).getCellStyleAt( (short) 0xF );
	}

	/**
	 * Merges the block into one cell, or with merge false removes the merged regions inside it.
	 */
	void merge( int row1, int col1, int row2, int col2, boolean merge )
	{
		for ( int i = hssf.getNumMergedRegions( ) - 1; i >= 0; i-- )
		{
			CellRangeAddress region = hssf.getMergedRegion( i );
			boolean inside = region.getFirstRow( ) >= row1 && region.getLastRow( ) <= row2
					&& region.getFirstColumn( ) >= col1 && region.getLastColumn( ) <= col2;
			boolean same = region.getFirstRow( ) == row1 && region.getLastRow( ) == row2
					&& region.getFirstColumn( ) == col1 && region.getLastColumn( ) == col2;
			if ( merge && same )
			{
				return;
			}
			if ( !merge && inside )
			{
				hssf.removeMergedRegion( i );
			}
		}
		if ( merge && ( row2 > row1 || col2 > col1 ) )
		{
			hssf.addMergedRegion( new CellRangeAddress( row1, row2, col1, col2 ) );
		}
	}

	/**
	 * @return an editable format of the block, starting with the values of its first cell
	 */
	public CellFormat getCellFormat( int row1, int col1, int row2, int col2 ) throws F1Exception
	{
		return new CellFormat( book, styleAt( row1, col1 ) );
	}

	/**
	 * @return the drawing layer, to which pictures are added
	 */
	public Drawing getDrawing( ) throws F1Exception
	{
		if ( drawing == null )
		{
			drawing = new SheetDrawing( this );
		}
		return drawing;
	}

	SheetDrawing drawing( )
	{
		return drawing;
	}

	public String getName( )
	{
		return hssf.getSheetName( );
	}

	public Range getRange( int row1, int col1, int row2, int col2 )
	{
		Range range = new Range( this );
		range.addArea( row1, col1, row2, col2 );
		return range;
	}

	/**
	 * @return the index (0-based) of the sheet in the book
	 */
	public int getSheetNumber( )
	{
		return workbook( ).getSheetIndex( hssf );
	}

	/**
	 * @return the cell's value as text, numbers formatted with the cell's number format ("" for an
	 *         empty cell)
	 */
	public String getText( int row, int col ) throws F1Exception
	{
		HSSFRow r = hssf.getRow( row );
		HSSFCell c = r == null ? null : r.getCell( col );
		if ( c == null )
		{
			return "";
		}
		int type = c.getCellType( );
		if ( type == Cell.CELL_TYPE_FORMULA )
		{
			type = c.getCachedFormulaResultType( );
		}
		switch ( type )
		{
			case Cell.CELL_TYPE_STRING :
				return c.getStringCellValue( );
			case Cell.CELL_TYPE_NUMERIC :
				HSSFCellStyle style = c.getCellStyle( );
				return new HSSFDataFormatter( ).formatRawCellContents( c.getNumericCellValue( ),
						style.getDataFormat( ), style.getDataFormatString( ) );
			case Cell.CELL_TYPE_BOOLEAN :
				return c.getBooleanCellValue( ) ? "TRUE" : "FALSE";
			case Cell.CELL_TYPE_ERROR :
				return FormulaError.forInt( c.getErrorCellValue( ) ).getString( );
			default :
				return "";
		}
	}

	/**
	 * Enters a value from its text, as if typed: empty text clears the cell, then a number, TRUE or
	 * FALSE, a date (yyyy-MM-dd or MM/dd/yyyy, optionally with HH:mm[:ss]; a cell without a number
	 * format gets a date format), else the text itself.
	 */
	public void setEntry( int row, int col, String entry ) throws F1Exception
	{
		if ( entry == null || entry.length( ) == 0 )
		{
			clear( row, col ).setCellType( Cell.CELL_TYPE_BLANK );
			return;
		}
		String text = entry.trim( );
		if ( NUMBER.matcher( text ).matches( ) )
		{
			double d = Double.parseDouble( text );
			if ( !Double.isInfinite( d ) )
			{
				setNumber( row, col, d );
				return;
			}
		}
		if ( "TRUE".equalsIgnoreCase( text ) || "FALSE".equalsIgnoreCase( text ) )
		{
			HSSFCell c = clear( row, col );
			c.setCellValue( "TRUE".equalsIgnoreCase( text ) );
			return;
		}
		for ( int i = 0; i < DATE_PATTERNS.length; i++ )
		{
			SimpleDateFormat format = new SimpleDateFormat( DATE_PATTERNS[i] );
			format.setLenient( false );
			ParsePosition position = new ParsePosition( 0 );
			Date date = format.parse( text, position );
			if ( date != null && position.getIndex( ) == text.length( ) )
			{
				setNumber( row, col, DateUtil.getExcelDate( date ) );
				if ( styleAt( row, col ).getDataFormat( ) == 0 )
				{
					CellFormat cf = getCellFormat( row, col, row, col );
					cf.setValueFormat( i < 4 ? "m/d/yy h:mm" : "m/d/yy" );
					cf.setCellFormats( this, row, col, row, col );
				}
				return;
			}
		}
		setText( row, col, entry );
	}

	private static int key( int row, int col )
	{
		return row << 16 | col;
	}

	/**
	 * @return the cell, no longer holding a formula (set or pending)
	 */
	private HSSFCell clear( int row, int col ) throws F1Exception
	{
		HSSFCell c = cellOrError( row, col );
		pendingFormulas.remove( key( row, col ) );
		sheetFormulas.remove( key( row, col ) );
		uncalculatedFormulas.remove( key( row, col ) );
		if ( c.getCellType( ) == Cell.CELL_TYPE_FORMULA )
		{
			c.setCellType( Cell.CELL_TYPE_BLANK );
		}
		return c;
	}

	/**
	 * Puts a formula (text without "=") into the cell; the cell's value becomes the formula's
	 * cached result, and a blank cell's formula is calculated when the book is saved. A formula
	 * that refers to a sheet that does not exist yet is kept and set once the sheet exists (at the
	 * latest when the book is saved); until then the cell keeps its value.
	 *
	 * @throws F1Exception when the formula cannot be parsed
	 */
	public void setFormula( int row, int col, String formula ) throws F1Exception
	{
		HSSFCell c = cellOrError( row, col );
		pendingFormulas.remove( key( row, col ) );
		sheetFormulas.remove( key( row, col ) );
		if ( book.refersToMissingSheet( formula ) )
		{
			pendingFormulas.put( key( row, col ), formula );
			return;
		}
		try
		{
			// parsed first: HSSFCell.setCellFormula drops the cell's value before it parses
			HSSFFormulaParser.parse( formula, workbook( ), FormulaType.CELL, getSheetNumber( ) );
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Invalid formula \"" + formula + "\": " + e.getMessage( ), e );
		}
		// Unlike the engine, which calculates a formula when it is set, this stub keeps the cell's
		// previous value as the formula's cached result. Only a formula set on a blank cell is
		// calculated, and only when the book is saved.
		int type = c.getCellType( );
		if ( type == Cell.CELL_TYPE_BLANK )
		{
			uncalculatedFormulas.add( key( row, col ) );
		}
		else if ( type == Cell.CELL_TYPE_FORMULA )
		{
			type = c.getCachedFormulaResultType( );
		}
		else
		{
			uncalculatedFormulas.remove( key( row, col ) );
		}
		double number = type == Cell.CELL_TYPE_NUMERIC ? c.getNumericCellValue( ) : 0;
		String text = type == Cell.CELL_TYPE_STRING ? c.getStringCellValue( ) : null;
		boolean bool = type == Cell.CELL_TYPE_BOOLEAN && c.getBooleanCellValue( );
		c.setCellFormula( formula );
		if ( formula.indexOf( '!' ) >= 0 )
		{
			sheetFormulas.add( key( row, col ) );
		}
		// on a formula cell these set the cached result
		if ( type == Cell.CELL_TYPE_NUMERIC )
		{
			c.setCellValue( number );
		}
		else if ( type == Cell.CELL_TYPE_STRING )
		{
			c.setCellValue( text );
		}
		else if ( type == Cell.CELL_TYPE_BOOLEAN )
		{
			c.setCellValue( bool );
		}
	}

	/**
	 * @return the formulas that refer to sheets by name, by cell (row << 16 | col)
	 */
	Map<Integer, String> getSheetFormulas( )
	{
		Map<Integer, String> formulas = new LinkedHashMap<Integer, String>( );
		for ( Integer k : sheetFormulas )
		{
			HSSFRow r = hssf.getRow( k >>> 16 );
			HSSFCell c = r == null ? null : r.getCell( k & 0xFFFF );
			if ( c != null && c.getCellType( ) == Cell.CELL_TYPE_FORMULA )
			{
				formulas.put( k, c.getCellFormula( ) );
			}
		}
		return formulas;
	}

	/**
	 * Gives the formulas that were set without a value their calculated result as the value saved
	 * with them; one that the evaluator cannot calculate keeps its cached result.
	 */
	void calculateFormulas( HSSFFormulaEvaluator evaluator )
	{
		for ( Integer k : uncalculatedFormulas )
		{
			HSSFRow r = hssf.getRow( k >>> 16 );
			HSSFCell c = r == null ? null : r.getCell( k & 0xFFFF );
			try
			{
				evaluator.evaluateFormulaCell( c );
			}
			catch ( RuntimeException e )
			{
				Book.logger.fine( "A formula in sheet " + getName( ) + " is not calculated: " + e.getMessage( ) );
			}
		}
	}

	/**
	 * Sets the pending formulas whose sheets exist now.
	 *
	 * @param last on the last try (saving) a formula that still fails is dropped; the cell keeps its
	 *            value and the failure is logged
	 */
	void setPendingFormulas( boolean last )
	{
		for ( Map.Entry<Integer, String> e : new ArrayList<Map.Entry<Integer, String>>(
				pendingFormulas.entrySet( ) ) )
		{
			String formula = e.getValue( );
			if ( last || !book.refersToMissingSheet( formula ) )
			{
				try
				{
					setFormula( e.getKey( ) >>> 16, e.getKey( ) & 0xFFFF, formula );
				}
				catch ( F1Exception ex )
				{
					Book.logger.warning( ex.getMessage( ) );
				}
				if ( last && pendingFormulas.remove( e.getKey( ) ) != null )
				{
					Book.logger.warning( "The formula \"" + formula + "\" in sheet " + getName( )
							+ " refers to a sheet that does not exist; the cell keeps its value" );
				}
			}
		}
	}

	/**
	 * @param state 0 visible, 1 hidden, 2 very hidden
	 */
	public void setHiddenState( short state ) throws F1Exception
	{
		try
		{
			workbook( ).setSheetHidden( getSheetNumber( ), state );
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Cannot hide the sheet " + getName( ) + ": " + e.getMessage( ), e );
		}
	}

	public void setName( String name ) throws F1Exception
	{
		try
		{
			workbook( ).setSheetName( getSheetNumber( ), name );
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Invalid sheet name \"" + name + "\": " + e.getMessage( ), e );
		}
		book.setPendingFormulas( false );
	}

	public void setNumber( int row, int col, double number ) throws F1Exception
	{
		clear( row, col ).setCellValue( number );
	}

	/**
	 * Sets a literal text; null clears the cell.
	 */
	public void setText( int row, int col, String text ) throws F1Exception
	{
		HSSFCell c = clear( row, col );
		try
		{
			c.setCellValue( text == null ? null : new HSSFRichTextString( text ) );
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Cannot set the text: " + e.getMessage( ), e );
		}
	}
}
