package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;

/**
 * Represents a single area of cells in a sheet.
 * 
 * Start and end offsets are both inclusive.
 */
public class Area
{

	/**
	 * The result set row id
	 */
	private long startResultSetRow;
	/**
	 * The start row of area
	 */
	private int startRow;
	/**
	 * The end row of area
	 */
	private int endRow;
	/**
	 * The start column of area.
	 */
	private int startColumn;
	/**
	 * The end column of area. For the real area, the column is [startColumn,
	 * endColumn]
	 */
	private int endColumn;
	/**
	 * The sheet that this Area is anchored to
	 */
	private Page sheet;
	/**
	 * The name of the sheet, for dataSheet. Note: for layoutSheet, also can use
	 * getSheetName interface to get its name
	 */
	private String sheetName;

	/**
	 * Constructs an area object based on the supplied area object
	 * 
	 * @param area
	 *            the area object to copy
	 */
	public Area( Area area )
	{
		// Only the sheet is copied; rows, columns and the result set row start at zero.
		this.sheet = area.sheet;
		this.sheetName = area.sheetName;
	}

	/**
	 * Constructs an area for a layout sheet
	 * 
	 * @param sheet
	 *            the page
	 */
	public Area( Page sheet )
	{
		this.sheet = sheet;
		this.sheetName = null;
	}

	/**
	 * Constructs an area for a named sheet
	 * 
	 * @param sheetName
	 *            the name of the sheet
	 */
	public Area( String sheetName )
	{
		this.sheet = null;
		this.sheetName = sheetName;
	}

	/**
	 * Returns the start row of area.
	 * 
	 * @return start row of the area in layout.
	 */
	public int getStartRow( )
	{
		return startRow;
	}

	/**
	 * Sets start row of the area
	 * 
	 * @param start
	 */
	public void setStartRow( int start )
	{
		this.startRow = start;
	}

	/**
	 * Gets end row of the area
	 * 
	 * @return the emd row of the area
	 */
	public int getEndRow( )
	{
		return this.endRow;
	}

	/**
	 * Sets end row of the area
	 * 
	 * @param end
	 */
	public void setEndRow( int end )
	{
		this.endRow = end;
	}

	/**
	 * @return Returns the start column of the area.
	 */
	public int getStartColumn( )
	{
		return startColumn;
	}

	/**
	 * Sets start column of the area.
	 * 
	 * @param startColumn
	 *            The start column of the area for layout sheet.
	 */
	public void setStartColumn( int startColumn )
	{
		this.startColumn = startColumn;
	}

	/**
	 * @return Returns the end of column of the area.
	 */
	public int getEndColumn( )
	{
		return endColumn;
	}

	/**
	 * Sets end column of the area.
	 * 
	 * @param end
	 */
	public void setEndColumn( int end )
	{
		this.endColumn = end;
	}

	/**
	 * Returns number of rows of this area
	 * 
	 * @return number of rows
	 */
	public int getRowCount( )
	{
		return this.endRow - this.startRow + 1;
	}

	/**
	 * @return Returns the cell address of the area, the address is absolute
	 *         address.
	 */
	public String getAddress( )
	{
		StringBuffer buffer = new StringBuffer( );
		String sheetName = getSheetName( );
		// Sheet names with any character outside letters, digits and underscore are quoted, e.g.
		// My Sheet becomes 'My Sheet'.
		if ( sheetName.matches( ".*[^0-9a-zA-Z_].*" ) )
		{
			buffer.append( '\'' + sheetName + '\'' );
		}
		else
		{
			buffer.append( sheetName );
		}
		// An empty sheet name gives a bare cell reference with no sheet prefix.
		if ( sheetName.length( ) != 0 )
		{
			buffer.append( '!' );
		}

		int startColumn = getStartColumn( );
		int endColumn = getEndColumn( );
		// Rows are stored zero based and written one based, so startRow 0 becomes row 1.
		buffer.append( getCellRef( startColumn, this.startRow + 1 ) );
		// A single cell is written alone; otherwise a start:end pair is written.
		if ( this.startRow != this.endRow || startColumn != endColumn )
		{
			buffer.append( ':' );
			buffer.append( getCellRef( endColumn, this.endRow + 1 ) );
		}
		return buffer.toString( );
	}

	/**
	 * Gets the absolute address of cell bases on the row and column.
	 * 
	 * @param column
	 *            the column index
	 * @param row
	 *            the row index
	 * @return the absolute cell address.
	 */
	private String getCellRef( int column, int row )
	{
		return "$" + ExcelUtil.getColumnId( column ) + "$" + row;
	}

	/**
	 * get sub area of the area.
	 * 
	 * @param firstRow
	 *            the first row of sub area
	 * @param lastRow
	 *            the last row of sub area
	 * @return Area
	 * @exception EngineException
	 *                thrown if the start row or end row is out of range.
	 */
	public Area getSubArea( long firstRow, long lastRow )
			throws EngineException
	{
		// Result set rows map one to one onto sheet rows from startResultSetRow onward.
		int rowCount = getRowCount( );
		long endResultSetRow = startResultSetRow + rowCount - 1;
		// Throws when the request starts past the area's last result set row or is reversed.
		if ( firstRow > endResultSetRow || lastRow < firstRow )
		{
			throw new EngineException( "Row out of range : " + firstRow + "-"
					+ lastRow );
		}
		Area childArea = new Area( this );
		childArea.setStartColumn( getStartColumn( ) );
		childArea.setEndColumn( getEndColumn( ) );

		// A firstRow before the area start is clamped to the area's first row.
		int offset = (int) Math.max( 0, firstRow - startResultSetRow );
		int startRow = this.startRow + offset;
		childArea.setStartRow( startRow );
		// At most the rows left in the area from the clamped start; e.g. startRow 5,
		// startResultSetRow 10, rows 12 to 14 give sheet rows 7 to 9.
		int rows = (int) Math.min( rowCount - offset, lastRow - startResultSetRow - offset + 1 );
		childArea.setEndRow( startRow + rows - 1 );
		return childArea;
	}

	/**
	 * Gets the start result set row of this area.
	 * 
	 * @return
	 */
	public long getStartResultSetRow( )
	{
		return startResultSetRow;
	}

	/**
	 * Sets start result set row of this area.
	 * 
	 * @param startResultSetRow
	 */
	public void setStartResultSetRow( long startResultSetRow )
	{
		this.startResultSetRow = startResultSetRow;
	}

	/**
	 * Gets the real page of this area if existed.
	 * 
	 * @return the real page of this area
	 */
	public Page getSheet( )
	{
		return sheet;
	}

	/**
	 * Gets sheet name of the Area
	 * 
	 * @return sheet name
	 */
	public String getSheetName( )
	{
		if ( sheet != null )
		{
			return sheet.getSheetName( );
		}
		return sheetName;
	}

	/**
	 * Checks that the given range is in the same sheet.
	 * 
	 * @param aArea
	 * @return
	 */
	public boolean isSameSheet( Area aArea )
	{
		// Pages compare by identity; otherwise the names are compared, and this area's sheetName
		// must be non-null.
		if ( aArea.sheet != null )
		{
			return aArea.sheet == sheet;
		}
		else
		{
			return sheetName.equals( aArea.sheetName );
		}
	}
}
