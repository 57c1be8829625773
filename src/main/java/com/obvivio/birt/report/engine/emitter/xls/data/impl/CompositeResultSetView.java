/*
 * Combines several result set views into one. A column lookup is answered by the last view that
 * has the column, so later views take precedence over earlier ones. Group ranges come from the
 * last view, while the name and writer come from the first. Column names are merged, deduplicated
 * and sorted. ResultSetViewUtil walks getViews to tell whether a column is backed by a
 * DataSheetResultSetView.
 */
package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.Range;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;

public class CompositeResultSetView implements ResultSetView
{

	private ResultSetView[] views;

	public CompositeResultSetView( ResultSetView... views )
	{
		// At least one view is required, because the first and last views are indexed directly.
		if ( views == null || views.length == 0 )
		{
			throw new IllegalArgumentException( "No views" );
		}
		this.views = views;
	}

	public String[] getColumnNames( )
	{
		// The TreeSet drops names that appear in several views and returns them in sorted order.
		Set<String> result = new TreeSet<String>( );
		for ( ResultSetView view : views )
		{
			for ( String columnName : view.getColumnNames( ) )
			{
				result.add( columnName );
			}
		}
		return result.toArray( new String[result.size( )] );
	}

	public long[] getGroupRange( long row, int groupLevel )
			throws EngineException
	{
		return views[views.length - 1].getGroupRange( row, groupLevel );
	}
	
	public List<long[]> getGroupRanges( int groupLevel )
			throws EngineException
	{
		return views[views.length - 1].getGroupRanges( groupLevel );
	}
	
	public Range getRange( long row, String column )
			throws EngineException
	{
		// Searches from the last view backwards. For example, with views A and B both holding
		// column X, B's range is returned. A column in no view ends in an EngineException.
		for ( int i = views.length - 1; i >= 0; i-- )
		{
			ResultSetView view = views[i];
			if ( view.hasColumn( column ) )
			{
				return view.getRange( row, column );
			}
		}
		throw new EngineException( "No such column : " + column );
	}

	public Range getRange( String column ) throws EngineException
	{
		for ( int i = views.length - 1; i >= 0; i-- )
		{
			ResultSetView view = views[i];
			if ( view.hasColumn( column ) )
			{
				return view.getRange( column );
			}
		}
		throw new EngineException( "No such column : " + column );
	}

	public Range getRange( long startRow, long endRow, String column )
			throws EngineException
	{
		for ( int i = views.length - 1; i >= 0; i-- )
		{
			ResultSetView view = views[i];
			if ( view.hasColumn( column ) )
			{
				return view.getRange( startRow, endRow, column );
			}
		}
		throw new EngineException( "No such column : " + column );
	}

	public String getResultSetName( )
	{
		return views[0].getResultSetName( );
	}

	public long getRowCount( )
	{
		// The first view with a non-zero row count wins. 0 is returned only when every view
		// reports zero.
		for ( int i = 0; i< views.length; i++ )
		{
			long rowCount = views[i].getRowCount( );
			if ( rowCount != 0 )
			{
				return rowCount;
			}
		}
		return 0;
	}

	public boolean hasColumn( String column )
	{
		for ( ResultSetView view : views )
		{
			if ( view.hasColumn( column ) )
			{
				return true;
			}
		}
		return false;
	}

	public ResultSetView[] getViews( )
	{
		return views;
	}

	public IExcelWriter getWriter( )
	{
		return views[0].getWriter( );
	}

}
