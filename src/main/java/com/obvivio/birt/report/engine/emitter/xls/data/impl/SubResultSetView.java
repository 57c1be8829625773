/*
 * Presents a window of a parent result-set view that starts at startRow and spans rowCount rows,
 * renumbered from zero. Row numbers passed in are shifted by startRow before they go to the
 * parent, and group ranges coming back are shifted down by the same amount. An optional second
 * view, resultSet, answers first for the columns it has and for group ranges, and it gets row
 * numbers unshifted. The writer always comes from the parent.
 */
package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.Range;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;

public class SubResultSetView extends AbstractResultSetView
{

	private ResultSetView parent;
	private ResultSetView resultSet;

	private long startRow;
	private String[] columns = null;

	public SubResultSetView( ResultSetView parent, String name )
	{
		// A parent of 10 rows gives start 0 and end 9, which covers every parent row.
		this( parent, name, 0, parent.getRowCount( ) - 1 );
	}

	public SubResultSetView( ResultSetView parent, ResultSetView resultSet,
			long start, long end )
	{
		// resultSet is assigned after the delegating constructor has run, so the view takes
		// resultSet's name.
		this( parent, resultSet.getResultSetName( ), start, end );
		this.resultSet = resultSet;
	}

	public SubResultSetView( ResultSetView parent, ResultSetView resultSet )
	{
		this( parent, resultSet, 0, parent.getRowCount( ) - 1 );
	}
	
	public SubResultSetView( ResultSetView parent, String name, long start,
			long end )
	{
		super( name );
		this.parent = parent;
		this.startRow = start;
		// end is inclusive: start 5 and end 9 give 5 rows.
		this.rowCount = end - start + 1;
	}

	public String[] getColumnNames( )
	{
		// The names are computed once and cached. With a resultSet they are the union of both
		// views' names, with duplicates dropped and in no set order.
		if ( columns == null )
		{
			String[] parentColumns = parent.getColumnNames( );

			if ( resultSet == null )
			{
				columns = parentColumns;
			}
			else
			{
				String[] resultSetColumns = resultSet.getColumnNames( );
				Set<String> names = new HashSet<String>( );
				names.addAll( Arrays.asList( parentColumns ) );
				names.addAll( Arrays.asList( resultSetColumns ) );
				columns = new String[names.size( )];
				names.toArray( columns );
			}
		}
		return columns;
	}

	public Range getRange( long start, String column ) throws EngineException
	{
		// The range runs to this view's last row, rowCount - 1.
		return getRange( start, rowCount - 1, column );
	}

	public Range getRange( String column ) throws EngineException
	{
		return getRange( 0, rowCount - 1, column );
	}

	public Range getRange( long start, long end, String column ) throws EngineException
	{
		if ( resultSet != null && resultSet.hasColumn( column ) )
		{
			return resultSet.getRange( start, end, column );
		}
		// With startRow 5, local rows 0 to 2 become parent rows 5 to 7.
		return parent.getRange( start + startRow, end + startRow, column );
	}

	public boolean hasColumn( String column )
	{
		if ( resultSet != null && resultSet.hasColumn( column ) )
		{
			return true;
		}
		return parent.hasColumn( column );
	}

	public long[ ] getGroupRange( long fromRow, int groupLevel )
			throws EngineException
	{
		if ( resultSet != null )
		{
			// resultSet gets fromRow unshifted, and its result is returned as is.
			return resultSet.getGroupRange( fromRow, groupLevel );
		}
		long[ ] range = parent.getGroupRange( fromRow + startRow, groupLevel );
		// The returned array is adjusted in place. For example, a parent group [7, 9] with
		// startRow 5 becomes [2, 4].
		range[0] -= startRow;
		range[1] -= startRow;
		return range;
	}

	public IExcelWriter getWriter( )
	{
		return parent.getWriter( );
	}

}
