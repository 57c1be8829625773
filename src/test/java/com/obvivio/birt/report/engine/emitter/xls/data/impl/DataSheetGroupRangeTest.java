/*
 * Checks that a data sheet view finds, for a row and a group level, the inclusive row range of the
 * group holding it, and lists every range of a level, using GroupInfo objects keyed by level. A
 * fresh view over ten rows is built before each test.
 */
package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.engine.api.EngineException;
import org.junit.Before;
import org.junit.Test;

/**
 * The group ranges a data sheet view reports for rows 0-9: two outer groups and three inner ones.
 */
public class DataSheetGroupRangeTest
{

	private DataSheetResultSetView view;

	@Before
	public void setUp( )
	{
		GroupInfo outer = new GroupInfo( 0 );
		outer.addRange( 0, 4 );
		outer.addRange( 5, 9 );
		GroupInfo inner = new GroupInfo( 1 );
		inner.addRange( 0, 1 );
		inner.addRange( 2, 4 );
		inner.addRange( 5, 9 );
		Map<Integer, GroupInfo> groupInfos = new HashMap<Integer, GroupInfo>( );
		groupInfos.put( 0, outer );
		groupInfos.put( 1, inner );
		// The row count of 10 matches the last range at both levels, which ends at row 9.
		view = new DataSheetResultSetView( "query", 10,
				Arrays.asList( "region", "amount" ), "DS1", groupInfos, null );
	}

	@Test
	public void groupRangeHoldsTheRow( ) throws EngineException
	{
		assertArrayEquals( new long[]{ 0, 4 }, view.getGroupRange( 0, 0 ) );
		assertArrayEquals( new long[]{ 5, 9 }, view.getGroupRange( 9, 0 ) );
		assertArrayEquals( new long[]{ 2, 4 }, view.getGroupRange( 2, 1 ) );
		// Rows 2 and 4 both map to 2-4, so both ends of a range count as inside it.
		assertArrayEquals( new long[]{ 2, 4 }, view.getGroupRange( 4, 1 ) );

		List<long[]> ranges = view.getGroupRanges( 1 );
		assertEquals( 3, ranges.size( ) );
		assertArrayEquals( new long[]{ 5, 9 }, ranges.get( 2 ) );
	}

	@Test
	public void callerMayShiftTheRangeItGets( ) throws EngineException
	{
		long[] range = view.getGroupRange( 7, 0 );
		range[0] -= 5;
		range[1] -= 5;
		// After the first result is shifted to 0-4, the view must still answer 5-9 for row 7.
		assertArrayEquals( new long[]{ 5, 9 }, view.getGroupRange( 7, 0 ) );
	}

	@Test( expected = EngineException.class )
	public void rowInNoRangeFails( ) throws EngineException
	{
		// Row 10 lies past the last level-1 range, which ends at 9.
		view.getGroupRange( 10, 1 );
	}
}
