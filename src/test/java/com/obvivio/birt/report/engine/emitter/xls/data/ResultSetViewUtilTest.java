package com.obvivio.birt.report.engine.emitter.xls.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.obvivio.birt.report.engine.emitter.xls.data.impl.DataSheetResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.GroupInfo;

public class ResultSetViewUtilTest
{

	/**
	 * The cells an aggregation reads on a data sheet of rows 0-9 (sheet rows 2-11) in two groups,
	 * 0-4 and 5-9: the whole column or the row's group, up to the row for a running aggregation,
	 * and one cell per group for an aggregation over a group-level binding.
	 */
	@Test
	public void rangesOfAggregationsOnADataSheet( )
	{
		GroupInfo groups = new GroupInfo( 0 );
		groups.addRange( 0, 4 );
		groups.addRange( 5, 9 );
		Map<Integer, GroupInfo> groupInfos = new HashMap<Integer, GroupInfo>( );
		groupInfos.put( 0, groups );
		// Ten rows from sheet row 2, so result set row r is sheet row r + 2. "amount" is column A
		// and "groupTotal" is column B.
		ResultSetView view = new DataSheetResultSetView( "query", 10,
				Arrays.asList( "amount", "groupTotal" ), "DS1", groupInfos, null );

		assertEquals( "DS1!$A$2:$A$11", range( view, 7, "amount", -1, -1, false ) );
		assertEquals( "DS1!$A$2:$A$9", range( view, 7, "amount", -1, -1, true ) );
		// Group level 0 limits the range to the row's group: row 7 lies in 5-9, which is sheet
		// rows 7-11.
		assertEquals( "DS1!$A$7:$A$11", range( view, 7, "amount", 0, -1, false ) );
		assertEquals( "DS1!$A$7:$A$9", range( view, 7, "amount", 0, -1, true ) );
		// A group-level binding reads one cell per group, at its first row: rows 0 and 5 give $B$2
		// and $B$7.
		assertEquals( "DS1!$B$2,DS1!$B$7", range( view, 7, "groupTotal", -1, 0, false ) );
		// A running range stops at the row's group: row 3 is in group 0-4, so only $B$2 is read.
		assertEquals( "DS1!$B$2", range( view, 3, "groupTotal", -1, 0, true ) );
	}

	private static String range( ResultSetView view, long row, String column, int groupLevel,
			int dependentGroupLevel, boolean running )
	{
		return ResultSetViewUtil.getRange( view, row, column, groupLevel, dependentGroupLevel,
				running );
	}
}
