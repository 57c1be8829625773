/*
 * Holds the state that result set views share: a map from group level to GroupInfo, the result set
 * name, and a row count that subclasses set. Group lookups are answered from that map. An unknown
 * level is reported with an EngineException rather than null.
 */
package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.engine.api.EngineException;

public abstract class AbstractResultSetView implements ResultSetView
{

	/**
	 * Keyed by group level. The map passed in is stored as given, and setGroupInfos replaces it
	 * wholesale.
	 */
	protected Map<Integer, GroupInfo> groupInfos;
	protected String resultSetName;
	protected long rowCount;

	public AbstractResultSetView( Map<Integer, GroupInfo> groupInfos,
			String resultSetName )
	{
		this.groupInfos = groupInfos;
		this.resultSetName = resultSetName;
	}

	public AbstractResultSetView( String resultSetName )
	{
		this( new HashMap<Integer, GroupInfo>( ), resultSetName );
	}

	public long[] getGroupRange( long row, int groupLevel )
			throws EngineException
	{
		if ( !groupInfos.containsKey( groupLevel ) )
		{
			throw new EngineException( "No such group : " + groupLevel );
		}
		// The returned pair is read by callers as the first and last row of the group that holds
		// the row.
		return groupInfos.get( groupLevel ).getRange( row );
	}

	public List<long[]> getGroupRanges( int groupLevel )
			throws EngineException
	{
		if ( !groupInfos.containsKey( groupLevel ) )
		{
			throw new EngineException( "No such group : " + groupLevel );
		}
		// Wrapped as unmodifiable, so callers cannot change the group's list through the returned
		// view.
		return Collections.unmodifiableList( groupInfos.get( groupLevel )
				.getRange( ) );
	}

	public String getResultSetName( )
	{
		return resultSetName;
	}

	public long getRowCount( )
	{
		return rowCount;
	}

	public void setGroupInfos( Map<Integer, GroupInfo> groupInfos )
	{
		this.groupInfos = groupInfos;
	}
}
