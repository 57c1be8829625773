package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.layout.AxisProcessor;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;
import org.junit.Before;
import org.junit.Test;

import com.obvivio.birt.report.engine.emitter.xls.formula.TableDataMappingInfo;

/**
 * A layout sheet column whose result set rows 0-4 sit on sheet rows 2-6 and rows 5-9, after two
 * rows of something else, on sheet rows 9-13.
 */
public class LayoutSheetRangeTest
{

	private LayoutSheetResultSetView view;

	private Page page = new Page( 0, null, 0, "Report", null );

	private AxisProcessor axis = new AxisProcessor( );

	@Before
	public void setUp( )
	{
		view = new LayoutSheetResultSetView( null, "query",
				Collections.<TableDataMappingInfo> emptyList( ) );
		axis.addCoordinate( 0 );
		for ( int row = 0; row < 10; row++ )
		{
			// Result rows 0-4 go to zero-based sheet rows 2-6 (row + 2). Rows 5-9 go to sheet rows
			// 9-13 (row + 4), which leaves sheet rows 7 and 8 for other content.
			view.appendRow( "amount", row, page, 0, row < 5 ? row + 2 : row + 4, axis );
		}
	}

	@Test
	public void rangeKeepsToTheRowsOfEachArea( ) throws EngineException
	{
		// Result rows 3-4 are sheet rows 5-6, written one-based as A6:A7. Rows 5-6 are sheet rows
		// 9-10, written as A10:A11. Each area becomes its own part of the union.
		assertEquals( "Report!$A$6:$A$7,Report!$A$10:$A$11", view.getRange( 3, 6, "amount" )
				.getAddress( ) );
	}

	/**
	 * One row's range is its cell, in the layout sheet and in a data sheet seen through a
	 * composite view alike.
	 */
	@Test
	public void oneRowIsOneCell( ) throws EngineException
	{
		CompositeResultSetView composite = new CompositeResultSetView( view,
				new DataSheetResultSetView( "query", 10, Arrays.asList( "region" ), "DS1", null ) );
		// Result row 6 sits on zero-based sheet row 10, which is $A$11.
		assertEquals( "Report!$A$11", composite.getRange( 6, "amount" ).getAddress( ) );
		// On the data sheet a header row comes first, so result row 6 is zero-based row 7, which
		// is $A$8.
		assertEquals( "DS1!$A$8", composite.getRange( 6, "region" ).getAddress( ) );
	}

	/**
	 * A data sheet's whole range, asked for before the last row was written, ends on that row.
	 */
	@Test
	public void wholeDataSheetRangeFollowsItsRowCount( )
	{
		DataSheetResultSetView dataSheet = new DataSheetResultSetView( "query",
				Arrays.asList( "region", "amount" ), "DS1", null );
		dataSheet.setRowCount( 1 );
		// The earlier call must not pin the range to one row. After setRowCount(3) the range
		// covers rows 2-4 under the header, across the two columns A and B.
		dataSheet.getRange( );
		dataSheet.setRowCount( 3 );
		assertEquals( "DS1!$A$2:$B$4", dataSheet.getRange( ).getAddress( ) );
	}

	@Test
	public void rowCountFollowsARowAddedToTheLastArea( )
	{
		assertEquals( 10, view.getRowCount( ) );
		// Sheet row 14 follows 13 directly, so row 10 extends the second area and the count
		// becomes 11.
		view.appendRow( "amount", 10, page, 0, 14, axis );
		assertEquals( 11, view.getRowCount( ) );
	}
}
