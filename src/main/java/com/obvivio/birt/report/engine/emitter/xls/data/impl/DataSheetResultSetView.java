/*
 * Maps a result set written to a named data sheet onto cell ranges. The column at list index i is
 * sheet column i+1, and result set row r is area row r+1. Per-column ranges are built lazily and
 * cached by column name, and a whole-table range is cached separately. setColumns clears both
 * caches, and setRowCount stretches their end rows. Row-bounded ranges are cut from the cached
 * column range; a failure there is logged and gives null.
 */
package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.Range;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;

/**
 * ResultSetView for DataSheet
 * 
 */
public class DataSheetResultSetView extends AbstractResultSetView implements
		ResultSetView
{

	protected static Logger logger = Logger.getLogger( DataSheetResultSetView.class
			.getName( ) );

	private String sheetName;
	private List<String> columns;
	private Map<String, ListRange> ranges;

	private ListRange wholeRange;

	private IExcelWriter writer;

	public DataSheetResultSetView( String resultSetName,
			List<String> columns,
			String sheetName,
			IExcelWriter writer )
	{
		this( resultSetName, 0, columns, sheetName, null, writer );
	}

	public DataSheetResultSetView( String resultSetName,
			int rowCount,
			List<String> columns,
			String sheetName,
			Map<Integer, GroupInfo> groupInfos,
			IExcelWriter writer )
	{
		super( groupInfos, resultSetName );
		this.rowCount = rowCount;
		this.sheetName = sheetName;
		this.columns = columns;
		this.ranges = new HashMap<String, ListRange>( );
		this.writer = writer;
	}

	/**
	 * Sets the columns of the result set, the column index is started from 1.
	 * 
	 * @param columns
	 *            column names
	 */
	public void setColumns( List<String> columns )
	{
		this.columns = columns;
		this.ranges.clear( );
		this.wholeRange = null;
	}

	/**
	 * Sets row count of the result set.
	 * 
	 * @param rowCount
	 *            the total row count of the result set.
	 */
	public void setRowCount( int rowCount )
	{
		this.rowCount = rowCount;
		for ( ListRange range : this.ranges.values( ) )
		{
			// Each cached range holds the single area built by createRange, so only its first area
			// needs its end row moved. The start stays at 1, so rowCount 5 gives area rows 1 to 5.
			range.getAreas( ).get( 0 ).setEndRow( rowCount );
		}
		if ( this.wholeRange != null )
		{
			this.wholeRange.getAreas( ).get( 0 ).setEndRow( rowCount );
		}
	}

	private ListRange createRange( String sheetName, int startRow, int endRow,
			long startResultSetRow, int startColumn, int endColumn )
	{
		// The area is anchored by sheet name, not by a Page, so isSameSheet compares these areas
		// by name.
		Area area = new Area( sheetName );
		area.setStartResultSetRow( startResultSetRow );
		area.setStartRow( startRow );
		area.setEndRow( endRow );
		area.setStartColumn( startColumn );
		area.setEndColumn( endColumn );
		ListRange range = new ListRange( this );
		range.addArea( area );
		return range;
	}

	public DataSheetResultSetView( String resultSetName,
			int rowCount,
			List<String> columns,
			String sheetName,
			IExcelWriter writer )
	{
		this( resultSetName, rowCount, columns, sheetName, new HashMap<Integer, GroupInfo>( ), writer );
	}

	public String[] getColumnNames( )
	{
		return columns.toArray( new String[columns.size( )] );
	}

	public ListRange getRange( long row, String column )
	{
		// The one cell of that row, as in the layout sheet view.
		return getRange( row, row, column );
	}

	public ListRange getRange( String col ) throws EngineException
	{
		// indexOf gives -1 for an unknown column. The index is 0-based, hence the +1 used for the
		// sheet column below.
		int columnIndex = this.columns.indexOf( col );
		if ( columnIndex < 0 )
		{
			throw new EngineException( "No such column : " + col );
		}
		// A cached range is returned as is, so every caller for that column shares the same
		// ListRange instance.
		if ( ranges.containsKey( col ) )
		{
			return ranges.get( col );
		}
		// For example, column index 2 and rowCount 10 give area rows 1 to 10 in sheet column 3,
		// with result set row 0 at area row 1.
		ListRange range = createRange( sheetName,
				1,
				(int) rowCount,
				0,
				columnIndex + 1,
				columnIndex + 1 );
		ranges.put( col, range );
		return range;
	}

	public ListRange getRange( long startRow, long endRow, String column )
	{
		try
		{
			ListRange range = getRange( column );
			// The sub-range is cut by result set rows. An unknown column is logged and yields null
			// instead of throwing.
			return range.getRange( startRow, endRow );
		}
		catch ( EngineException e )
		{
			logger.log( Level.SEVERE, e.getLocalizedMessage( ) );
		}
		return null;
	}

	/**
	 * Gets the range covering all columns of the result set.
	 * 
	 * @return the whole range
	 */
	public Range getRange( )
	{
		if ( this.wholeRange == null )
		{
			// Spans columns 1 to columns.size() over the same rows as a single column range.
			this.wholeRange = createRange( sheetName,
					1,
					(int) rowCount,
					0,
					1,
					columns.size( ) );
		}
		return this.wholeRange;
	}

	/**
	 * Gets sheet name of the resultset view.
	 * 
	 * @return sheet name
	 */
	public String getSheetName( )
	{
		return sheetName;
	}

	public boolean hasColumn( String column )
	{
		return columns.contains( column );
	}

	public IExcelWriter getWriter( )
	{
		return writer;
	}

}
