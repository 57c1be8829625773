package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

import org.eclipse.birt.report.engine.emitter.excel.layout.AxisProcessor;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;

/**
 * This class represents a list range of column position data.
 *
 */
public class ColumnPositionRange extends ListRange
{

	public ColumnPositionRange( ResultSetView resultSetView )
	{
		super( resultSetView );
	}

	/**
	 * Appends a row. If it directly follows the last area in the same sheet
	 * and at the same column position, the last area is extended; otherwise a
	 * new area is added.
	 * 
	 * @param resultSetRowId
	 * @param page
	 * @param columnPosition
	 * @param row
	 * @param axis
	 */
	public void appendRowByColumnPosition(  long resultSetRowId, Page page, int columnPosition, int row, AxisProcessor axis )
	{
		if ( areas.size( ) > 0 )
		{
			ColumnPositionArea area = (ColumnPositionArea) areas.get( areas.size( ) - 1 );
			if ( canMerge(area,columnPosition, page,row) )
			{
				area.setEndRow( row );
				rowCount = -1;
				return;
			}
		}
		
		ColumnPositionArea area = new ColumnPositionArea( axis, page );
		area.setStartRow( row );
		area.setEndRow( row );
		area.setStartColumnPosition( columnPosition );
		area.setStartResultSetRow( resultSetRowId );
		areas.add( area );
		// Each appended row changes the row count, so the cached count is reset.
		rowCount = -1;
	}
	
	private boolean canMerge(ColumnPositionArea area, int columnPosition, Page page, int row)
	{
		boolean sameSheet = false;
		if(area.getSheet() != null)
		{
			sameSheet = area.getSheet() == page;
		}
		else
		{
			// The last area's sheet may be known only by name, so names are compared then.
			sameSheet = page.getSheetName().equals( area.getSheetName() );
		}
		return sameSheet
				&& columnPosition == area.getStartColumnPosition( )
				&& row == area.getEndRow( ) + 1;
	}

	private static class ColumnPositionArea extends Area
	{

		private AxisProcessor axis;
		private int startColumnPosition;

		public ColumnPositionArea( AxisProcessor axis, Page sheet )
		{
            super( sheet );
			this.axis = axis;
		}

		public void setStartColumnPosition( int startColumnPosition )
		{
			this.startColumnPosition = startColumnPosition;
		}

		public int getStartColumnPosition( )
		{
			return startColumnPosition;
		}

		@Override
		public int getEndColumn( )
		{
			// A column position area is always one column wide.
			return getStartColumn( );
		}

		@Override
		public int getStartColumn( )
		{
			// Resolved from the coordinate on each call, so a later axis change moves the column;
			// the +1 shifts the index by one.
			return axis.getColumnIndexByCoordinate( startColumnPosition ) + 1;
		}

	}

}
