/*
 * Collects the worksheet cells that hold one result-set column as a list of rectangular areas, so
 * a formula can refer to them by address. Each appendRow call either extends the last area one row
 * downward or starts a new single-cell area. getRange cuts the areas that overlap a span of
 * result-set rows into a new ListRange that shares the same view. getRowCount sums the areas' row
 * counts and caches the total until the next append.
 */
package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.Range;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;

public class ListRange implements Range
{

	/**
	 * Areas are kept in the order they were added, and getAddress and getRange walk them in that
	 * order.
	 */
	protected List<Area> areas;

	protected int lastResultSetRowId = -1;
	/**
	 * A negative value means the total is recomputed from the areas on the next getRowCount call.
	 * appendRow resets it to -1 when it adds a row.
	 */
	protected long rowCount = -1;

	protected ResultSetView resultSetView = null;

	protected static Logger logger = Logger.getLogger( ListRange.class.getName( ) );
	
	public ListRange( ResultSetView view )
	{
		areas = new ArrayList<Area>( );
		this.resultSetView = view;
	}

	public String getAddress( )
	{
		StringBuffer sb = new StringBuffer( );
		for ( Area block : areas )
		{
			if ( sb.length( ) > 0 )
			{
				sb.append( "," );
			}
			sb.append( block.getAddress( ) );
		}
		// An empty list gives null, not an empty string. Two areas give their two addresses joined
		// by a comma.
		return sb.length( ) > 0 ? sb.toString( ) : null;
	}

	/**
	 * An area's end is computed as its start plus its row count, one past its last row. For
	 * example, an area starting at row 10 with 5 rows covers rows 10 to 14 and gets end 15. A
	 * request with start 12 and end 20 overlaps it, because 15 > 12 and 10 <= 20, so
	 * getSubArea(12, 20) is taken from it.
	 */
	public ListRange getRange( long start, long end )
	{
		List<Area> subAreas = new ArrayList<Area>( );

		long lastResultSetRow = start;
		for ( Area area : areas )
		{
			long areaStartResultRow = area.getStartResultSetRow( );
			// actualEnd >= end only when the area starts after end. For example, with end 20 and
			// an area starting at row 25, min(24, 20) = 20, so the loop stops.
			if ( lastResultSetRow < areaStartResultRow )
			{
				long actualEnd = Math.min( areaStartResultRow - 1, end );
				if ( actualEnd >= end )
				{
					break;
				}
			}
			long areaEndResultSetRow = areaStartResultRow + area.getRowCount( );
			if ( areaEndResultSetRow > start && areaStartResultRow <= end )
			{
				long subAreaStart = Math.max( areaStartResultRow, start );
				try
				{
					subAreas.add( area.getSubArea( subAreaStart, end ) );
				}
				catch ( EngineException e )
				{
					logger.log( Level.SEVERE, e.getLocalizedMessage( ) );
				}
				lastResultSetRow = areaEndResultSetRow;
			}
			if ( lastResultSetRow > end )
			{
				break;
			}
		}
		// The new range's rowCount starts at -1, so it is summed from the copied areas on first
		// use.
		ListRange subListRange = new ListRange( resultSetView );
		subListRange.addAreas( subAreas );
		return subListRange;
	}

	public long getRowCount( )
	{
		if ( rowCount < 0 )
		{
			rowCount = 0;
			for ( Area area : areas )
			{
				rowCount += area.getRowCount( );
			}
		}
		return rowCount;
	}

	/**
	 * resultSetRowId is stored only when a new area starts. Merged rows only move the end row, so
	 * the rows of one area are treated as consecutive result-set rows.
	 */
	public void appendRow( long resultSetRowId, Page page, int col, int row )
	{		
		if ( areas.size( ) > 0 )
		{
			Area area = areas.get( areas.size( ) - 1 );
			if ( canMerge( area, col, row ) )
			{
				area.setEndRow( row );
				rowCount = -1;
				return;
			}
		}
		Area block = new Area( page );
		block.setStartRow( row );
		block.setEndRow( row );
		block.setStartColumn( col );
		block.setEndColumn( col );
		block.setStartResultSetRow( resultSetRowId );
		areas.add( block );
		rowCount = -1;
	}
	
	private boolean canMerge( Area area, int col, int row )
	{
		// A merge needs a one-column area in the same column, with the new row directly below its
		// end. For example, an area in column 3 covering rows 4 to 6 grows to row 7 for (col 3,
		// row 7), while row 8 or column 4 starts a new area.
		return col == area.getStartColumn( ) && col == area.getEndColumn( ) && row == area.getEndRow( ) + 1;
	}

	public void addAreas( List<Area> areas )
	{
		for ( Area area : areas )
		{
			this.areas.add( area );
		}
	}

	public void addArea( Area area )
	{
		areas.add( area );
	}

	/**
	 * A value set here is returned unchanged by getRowCount until the next appendRow resets it.
	 */
	public void setRowCount( long rowCount )
	{
		this.rowCount = rowCount;
	}

	/**
	 * The list is read-only, so areas can only be added through addArea or addAreas.
	 */
	public List<Area> getAreas( )
	{
		return Collections.unmodifiableList( areas );
	}

	public boolean isEmpty( )
	{
		return areas.isEmpty( );
	}

	public ResultSetView getResultSetView( )
	{
		return resultSetView;
	}
	
}
