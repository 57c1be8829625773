/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a cell range (handed on to Apache POI HSSF). */
package com.f1j.ss;

import java.util.ArrayList;
import java.util.List;

import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

/**
 * Cells of one sheet: one or more rectangular areas, each row1,col1..row2,col2 (0-based, both
 * ends included). Made by Sheet.getRange, or (stub-internal) with new Range( book, sheetIndex )
 * followed by addArea for each area. The row and column getters give the bounding box of all
 * areas.
 */
public class Range
{
	private final Sheet sheet;
	private final List<int[]> areas = new ArrayList<int[]>( );

	/**
	 * Stub-internal: an empty range on the sheet at the index; add its areas with addArea.
	 */
	public Range( JBook book, int sheetIndex )
	{
		this( book.getBook( ).getSheet( sheetIndex ) );
	}

	Range( Sheet sheet )
	{
		this.sheet = sheet;
	}

	/**
	 * Stub-internal: adds the area row1,col1..row2,col2.
	 */
	public void addArea( int row1, int col1, int row2, int col2 )
	{
		areas.add( new int[]{row1, col1, row2, col2} );
	}

	/**
	 * @return the format of the range's first cell
	 */
	public CellFormat getCellFormat( ) throws F1Exception
	{
		int[] a = first( );
		return sheet.getCellFormat( a[0], a[1], a[0], a[1] );
	}

	/**
	 * Applies the format to every cell of every area (borders on the edges of each area).
	 */
	public void setCellFormat( CellFormat format ) throws F1Exception
	{
		for ( int[] a : areas )
		{
			format.setCellFormats( sheet, a[0], a[1], a[2], a[3] );
		}
	}

	private int[] first( ) throws F1Exception
	{
		if ( areas.isEmpty( ) )
		{
			throw new F1Exception( "Empty range" );
		}
		return areas.get( 0 );
	}

	private int bound( int index, boolean min ) throws F1Exception
	{
		int value = first( )[index];
		for ( int[] a : areas )
		{
			value = min ? Math.min( value, a[index] ) : Math.max( value, a[index] );
		}
		return value;
	}

	public int getRow1( ) throws F1Exception
	{
		return bound( 0, true );
	}

	public int getCol1( ) throws F1Exception
	{
		return bound( 1, true );
	}

	public int getRow2( ) throws F1Exception
	{
		return bound( 2, false );
	}

	public int getCol2( ) throws F1Exception
	{
		return bound( 3, false );
	}

	/**
	 * @param index 0: a range lies on one sheet
	 */
	public Sheet getSheet( int index ) throws F1Exception
	{
		if ( index != 0 )
		{
			throw new F1Exception( "A range has one sheet: " + index );
		}
		return sheet;
	}
}
