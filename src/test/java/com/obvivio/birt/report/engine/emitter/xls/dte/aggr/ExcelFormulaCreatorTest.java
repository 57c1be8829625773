/*
 * Checks the Excel formula text that ExcelFormulaCreator builds from a hint for each aggregation
 * name. It covers the default arguments used when none are given, a null formula when an argument
 * is missing or not a number, and an exception for a running aggregation whose current cell is
 * unset. The platform is started once so AggregationManager can look aggregations up by name.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.data.engine.api.aggregation.AggregationManager;
import org.eclipse.birt.data.engine.api.aggregation.IAggrFunction;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The formula text of each aggregation, with the hint filled as PreparedAggr fills it: the range
 * B2:B9, the current cell B4 for running aggregations only, and the further arguments as their
 * script text.
 */
public class ExcelFormulaCreatorTest
{

	@BeforeClass
	public static void startPlatform( ) throws BirtException
	{
		// the aggregation types come from BIRT's extension registry
		Platform.startup( );
	}

	private static ExcelFormulaHint hint( String aggregation, String... params )
			throws BirtException
	{
		ExcelFormulaHint hint = new ExcelFormulaHint( aggregation, "B2:B9" );
		if ( AggregationManager.getInstance( )
				.getAggregation( aggregation )
				.getType( ) == IAggrFunction.RUNNING_AGGR )
		{
			hint.setCurrentCell( "B4" );
		}
		// An empty argument list is passed as null, so calls with no extra arguments test how the
		// creator handles an absent parameter array.
		hint.setParameterValues( params.length == 0 ? null : params );
		return hint;
	}

	private static String formula( String aggregation, String... params )
			throws BirtException
	{
		IExcelFormula formula = ExcelFormulaCreator.create( hint( aggregation,
				params ) );
		// A null formula becomes null text, which missingOrBadParameterGivesNoFormula checks with
		// assertNull.
		return formula == null ? null : formula.getFormulaText( );
	}

	@Test
	public void formulaTextOfEachAggregation( ) throws BirtException
	{
		assertEquals( "MEDIAN(B2:B9)", formula( "MEDIAN" ) );
		assertEquals( "MAXA(B2:B9)", formula( "MAX" ) );
		assertEquals( "PERCENTRANK(B2:B9, B4, 10)", formula( "PERCENTRANK" ) );
		assertEquals( "PERCENTILE(B2:B9, 0.9)", formula( "PERCENTILE", "0.9" ) );
		// With no argument given, PERCENTILE and NPV fall back to 0, and PERCENTRANK gets 10 as
		// its last argument.
		assertEquals( "PERCENTILE(B2:B9, 0)", formula( "PERCENTILE" ) );
		assertEquals( "IF(SUM(B2:B9)=0, 0, B4/SUM(B2:B9))",
				formula( "PERCENTSUM" ) );
		assertEquals( "MIRR(B2:B9, 0.1, 0.12)", formula( "MIRR", "0.1", "0.12" ) );
		assertEquals( "NPV(0.1, B2:B9)", formula( "NPV", "0.1" ) );
		assertEquals( "NPV(0, B2:B9)", formula( "NPV" ) );
		assertEquals( "RANK(B4, B2:B9, 0)<=3", formula( "ISTOPN", "3" ) );
		// The top-percent check becomes a bound on the percent rank: top 20 percent gives 100 - 20
		// = 80 as the lower limit.
		assertEquals( "PERCENTRANK(B2:B9, B4, 10)*100>=80",
				formula( "ISTOPNPERCENT", "20" ) );
	}

	@Test
	public void missingOrBadParameterGivesNoFormula( ) throws BirtException
	{
		// MIRR needs two rates, and an argument that is not a number, such as high or three,
		// yields null.
		assertNull( formula( "MIRR", "0.1" ) );
		assertNull( formula( "PERCENTILE", "high" ) );
		assertNull( formula( "NPV", "rate" ) );
		assertNull( formula( "ISTOPN" ) );
		assertNull( formula( "ISTOPN", "three" ) );
		assertNull( formula( "ISTOPNPERCENT" ) );
	}

	@Test
	public void runningAggregationWithoutCurrentCellFails( )
			throws BirtException
	{
		for ( String aggregation : new String[]{
				"PERCENTRANK", "PERCENTSUM", "ISTOPN", "ISTOPNPERCENT"
		} )
		{
			// Passing 1 gives every listed aggregation a valid argument, so only the cleared
			// current cell can cause the failure.
			ExcelFormulaHint hint = hint( aggregation, "1" );
			hint.setCurrentCell( null );
			try
			{
				ExcelFormulaCreator.create( hint );
				fail( aggregation + " made a formula without a current cell" );
			}
			catch ( BirtException e )
			{
				assertEquals( "Current cell is not set", e.getMessage( ) );
			}
		}
	}
}
