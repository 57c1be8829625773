/*
 * Picks the formula creator that matches a hint's aggregation name and returns its formula. It
 * returns null in three cases: a null hint, aggregations listed here without an Excel mapping, and
 * unknown names. Callers must handle a null result. Names are compared exactly and
 * case-sensitively, and each creator may still throw BirtException or return null itself.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;

public class ExcelFormulaCreator
{

	private static Logger logger = Logger.getLogger( ExcelFormulaCreator.class.getName( ) );

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// A null hint is logged and gives null rather than an exception.
		if ( hint == null )
		{
			logger.warning( "hint is null" );
			return null;
		}
		String aggrFunction = hint.getBirtAggrFunctionName( );
		// A literal's equals never throws on null, so a null name passes every test and ends in
		// the unknown-name branch. Lowercase names such as "sum" end there too.
		if ( "SUM".equals( aggrFunction ) )
		{
			return SumFormulaCreator.create( hint );
		}
		else if ( "RUNNINGSUM".equals( aggrFunction ) )
		{
			return RunningSumFormulaCreator.create( hint );
		}
		else if ( "STDDEV".equals( aggrFunction ) )
		{
			return StdevaFormulaCreator.create( hint );
		}
		else if ( "VARIANCE".equals( aggrFunction ) )
		{
			return VarFormulaCreator.create( hint );
		}
		else if ( "MODE".equals( aggrFunction ) )
		{
			return ModeFormulaCreator.create( hint );
		}
		else if ( "MEDIAN".equals( aggrFunction ) )
		{
			return MedianFormulaCreator.create( hint );
		}
		else if ( "MAX".equals( aggrFunction ) )
		{
			return MaxFormulaCreator.create( hint );
		}
		else if ( "MIN".equals( aggrFunction ) )
		{
			return MinFormulaCreator.create( hint );
		}
		else if ( "AVE".equals( aggrFunction ) )
		{
			return AveFormulaCreator.create( hint );
		}
		else if ( "COUNT".equals( aggrFunction ) )
		{
			return CountFormulaCreator.create( hint );
		}
		else if ( "RUNNINGCOUNT".equals( aggrFunction ) )
		{
			return RunningCountFormulaCreator.create( hint );
		}
		else if ( "RANK".equals( aggrFunction ) )
		{
			return RankFormulaCreator.create( hint );
		}
		else if ( "PERCENTRANK".equals( aggrFunction ) )
		{
			return PercentRankFormulaCreator.create( hint );
		}
		else if ( "PERCENTILE".equals( aggrFunction ) )
		{
			return PercentileFormulaCreator.create( hint );
		}
		else if ( "QUARTILE".equals( aggrFunction ) )
		{
			return QuartileFormulaCreator.create( hint );
		}
		else if ( "PERCENTSUM".equals( aggrFunction ) )
		{
			return PercentSumFormulaCreator.create(hint);
		}
		else if ( "IRR".equals( aggrFunction ) )
		{
			return IrrFormulaCreator.create( hint );
		}
		else if ( "MIRR".equals( aggrFunction ) )
		{
			return MirrFormulaCreator.create( hint );
		}
		else if ( "NPV".equals( aggrFunction ) )
		{
			return NpvFormulaCreator.create( hint );
		}
		else if ( "ISTOPN".equals( aggrFunction ) )
		{
			return IsTopNFormulaCreator.create( hint );
		}
		else if ( "ISBOTTOMN".equals( aggrFunction ) )
		{
			return IsBottomNFormulaCreator.create( hint );
		}
		else if ( "RUNNINGNPV".equals( aggrFunction ) )
		{
			return RunningNpvFormulaCreator.create( hint );
		}
		else if ( "MOVINGAVE".equals( aggrFunction ) )
		{
			// These recognised aggregations give null without the unknown-name warning, so no
			// formula and no log entry is produced for them.
			return null;
		}
		else if ( "COUNTDISTINCT".equals( aggrFunction ) )
		{
			return null;
		}
		else if ( "WEIGHTEDAVE".equals( aggrFunction ) )
		{
			return null;
		}
		else if ( "FIRST".equals( aggrFunction ) )
		{
			return null;
		}
		else if ( "LAST".equals( aggrFunction ) )
		{
			return null;
		}
		else if ( "CONCATENATE".equals( aggrFunction ) )
		{
			return null;
		}
		else if ( "ISTOPNPERCENT".equals( aggrFunction ) )
		{
			return IsTopNPercentFormulaCreator.create( hint );
		}
		else if ( "ISBOTTOMNPERCENT".equals( aggrFunction ) )
		{
			return IsBottomNPercentFormulaCreator.create( hint );
		}
		// Reached by every name not matched above, including null.
		logger.warning( "Unkown BIRT aggregation function: " + aggrFunction );
		return null;
	}
}
