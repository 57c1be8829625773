package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.engine.api.EngineException;

/**
 * The row ranges of one group level of a result set view. Each range is an inclusive
 * [first, last] pair of zero-based result set rows, kept in the order it was added.
 */
public class GroupInfo
{

	private int groupLevel;

	/**
	 * Ranges are neither sorted nor merged, so getRange(row) settles overlapping ranges by the
	 * order they were added.
	 */
	private List<long[]> ranges = new ArrayList<long[]>( );

	public GroupInfo( int groupLevel )
	{
		this.groupLevel = groupLevel;
	}

	public void addRange( long startRow, long endRow )
	{
		ranges.add( new long[]{
				startRow, endRow
		} );
	}

	/**
	 * Returns all ranges of the level in the order they were added.
	 */
	public List<long[]> getRange( )
	{
		// This is the level's own list, not a copy, so a change made through it changes the
		// ranges.
		return ranges;
	}

	/**
	 * Returns a copy of the first range that holds the row; callers may shift the copy in place.
	 * 
	 * @throws EngineException
	 *             when no range of the level holds the row
	 */
	public long[] getRange( long row ) throws EngineException
	{
		for ( long[] range : ranges )
		{
			// Both ends are inclusive, so the range {5, 9} holds rows 5, 6, 7, 8 and 9.
			if ( range[0] <= row && row <= range[1] )
			{
				return new long[]{
						range[0], range[1]
				};
			}
		}
		throw new EngineException( "No range of group " + groupLevel
				+ " holds row " + row );
	}
}
