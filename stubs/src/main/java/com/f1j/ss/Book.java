/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the workbook (handed on to Apache POI HSSF). */
package com.f1j.ss;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * The workbook behind a JBook: its sheets, the shared cell styles, and saving.
 */
public class Book
{
	static final Logger logger = Logger.getLogger( Book.class.getName( ) );

	/** Sheet names in formulas: 'quoted name'! or name! */
	private static final Pattern SHEET_REFERENCE = Pattern
			.compile( "'((?:[^']|'')+)'!|(?<![\\w.'#])([A-Za-z_\\u0080-\\uFFFF][\\w.\\u0080-\\uFFFF]*)!" );

	final JBook jbook;
	final Styles styles;
	private final BookDocument document;
	private final Map<HSSFSheet, Sheet> sheets = new IdentityHashMap<HSSFSheet, Sheet>( );
	private final BookPivotGroup pivotGroup = new BookPivotGroup( )
	{

		@Override
		public void setEnablePivotSizeValidation( boolean enable )
		{
			// no size validation to turn off
		}
	};

	/**
	 * Stub-internal: created by JBook on its HSSF workbook. A document made by DocumentHelper
	 * becomes the document that saves this book.
	 */
	public Book( JBook jbook, Document document )
	{
		this.jbook = jbook;
		this.styles = new Styles( jbook.getWorkbook( ) );
		this.document = document instanceof BookDocument ? (BookDocument) document : new BookDocument( );
		this.document.book = this;
		// formulas are calculated when the file is opened
		jbook.getWorkbook( ).setForceFormulaRecalculation( true );
	}

	private HSSFWorkbook workbook( )
	{
		return jbook.getWorkbook( );
	}

	/**
	 * @return the document that saves this book
	 */
	public Document getDocument( ) throws F1Exception
	{
		return document;
	}

	/**
	 * @return book-wide pivot settings (nothing to set for HSSF)
	 */
	public BookPivotGroup getPivotGroup( )
	{
		return pivotGroup;
	}

	/**
	 * @return the sheet at the index (0-based)
	 */
	public Sheet getSheet( int index )
	{
		return sheet( workbook( ).getSheetAt( index ) );
	}

	Sheet sheet( HSSFSheet hssf )
	{
		Sheet s = sheets.get( hssf );
		if ( s == null )
		{
			s = new Sheet( this, hssf );
			sheets.put( hssf, s );
		}
		return s;
	}

	public int getSheetCount( )
	{
		return workbook( ).getNumberOfSheets( );
	}

	/**
	 * Moves the active sheet to a position. Formulas and defined names that refer to sheets keep
	 * referring to the same sheets: they are read before the move and set again after it, because
	 * HSSF 3.9 shifts their sheet references wrongly.
	 *
	 * @param position 1-based: 1 makes the sheet the first one. (The writer moves each new sheet to
	 *            its count of layout sheets + 1, which places it right after the layout sheets.)
	 */
	public void moveSheet( int position, BookView view ) throws F1Exception
	{
		int index = position - 1;
		HSSFWorkbook wb = workbook( );
		String name = wb.getSheetName( jbook.getSheet( ) );
		Map<Sheet, Map<Integer, String>> formulas = new HashMap<Sheet, Map<Integer, String>>( );
		for ( Sheet s : sheets.values( ) )
		{
			formulas.put( s, s.getSheetFormulas( ) );
		}
		String[] names = new String[wb.getNumberOfNames( )];
		for ( int i = 0; i < names.length; i++ )
		{
			names[i] = wb.getNameAt( i ).getRefersToFormula( );
		}
		try
		{
			wb.setSheetOrder( name, index );
			for ( int i = 0; i < names.length; i++ )
			{
				if ( names[i] != null )
				{
					wb.getNameAt( i ).setRefersToFormula( names[i] );
				}
			}
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Cannot move the sheet " + name + " to " + position + ": " + e.getMessage( ), e );
		}
		for ( Map.Entry<Sheet, Map<Integer, String>> e : formulas.entrySet( ) )
		{
			for ( Map.Entry<Integer, String> f : e.getValue( ).entrySet( ) )
			{
				e.getKey( ).setFormula( f.getKey( ) >>> 16, f.getKey( ) & 0xFFFF, f.getValue( ) );
			}
		}
	}

	/**
	 * Automatic recalculation: formulas are recalculated when the file is opened.
	 */
	public void setAutoRecalc( boolean auto ) throws F1Exception
	{
		workbook( ).setForceFormulaRecalculation( auto );
	}

	/**
	 * @return whether the formula names a sheet that is not in the book
	 */
	boolean refersToMissingSheet( String formula )
	{
		Matcher m = SHEET_REFERENCE.matcher( formula );
		while ( m.find( ) )
		{
			String name = m.group( 1 ) != null ? m.group( 1 ).replace( "''", "'" ) : m.group( 2 );
			if ( workbook( ).getSheetIndex( name ) < 0 )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the pending formulas of all sheets whose sheets exist now (all of them on the last try).
	 */
	void setPendingFormulas( boolean last )
	{
		for ( Sheet s : sheets.values( ) )
		{
			s.setPendingFormulas( last );
		}
	}

	/**
	 * Writes the book as an Excel 97 workbook: pending formulas are set, formulas without a value
	 * calculated and pictures placed first.
	 */
	void save( OutputStream out ) throws F1Exception
	{
		setPendingFormulas( true );
		HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator( workbook( ) );
		for ( Sheet s : sheets.values( ) )
		{
			s.calculateFormulas( evaluator );
			if ( s.drawing( ) != null )
			{
				s.drawing( ).placePictures( );
			}
		}
		try
		{
			workbook( ).write( out );
		}
		catch ( IOException e )
		{
			throw new F1Exception( "Cannot write the workbook: " + e.getMessage( ), e );
		}
	}
}
