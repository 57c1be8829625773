package com.obvivio.birt.report.engine.emitter.xls.formula;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ExtendedResultViewGeneratorTest
{

	/**
	 * A grid's generator is made without an item of its own; an item that shares the grid's data,
	 * such as a chart, merges its columns into it, each time it is merged.
	 */
	@Test
	public void generatorWithoutItemTakesTheColumnsOfTheItemsMergedIntoIt( )
	{
		// Merging the same item twice adds its columns twice. Duplicates are kept, not folded into
		// one.
		ExtendedResultViewGenerator generator = new ExtendedResultViewGenerator( null, null, true );
		ItemInfo chart = new ItemInfo( new ArrayList<Formula>( ) );
		chart.addColumn( "amount" );
		generator.mergeItem( chart );
		generator.mergeItem( chart );
		assertEquals( Arrays.asList( "amount", "amount" ), generator.getItemInfo( )
				.getUnresolvedColumns( ) );
	}
}
