/*
 * Builds an array formula that counts the distinct values in the hint's range r as
 * SUM(IF(COUNTIF(r,r)=0, "", 1/COUNTIF(r,r))).
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class CountDistinctFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		assert hint != null;
		assert "COUNTDISTINCT".equals( hint.getBirtAggrFunctionName( ) );
		// With the range as its own criteria, COUNTIF gives for each cell how often its value
		// occurs. A value found k times adds k times 1/k, which is 1. For example, values 3, 3, 5
		// have counts 2, 2, 1, and 1/2 + 1/2 + 1 = 2.
		String countif = new StringBuilder( ).append( ExcelFormulaKeywords.COUNTIF )
				.append( '(' )
				.append( hint.getCellRange( ) )
				.append( ',' )
				.append( hint.getCellRange( ) )
				.append( ')' )
				.toString( );
		// Cells whose count is 0 get "" instead of a division by zero, and SUM skips that text.
		String equal0 = new StringBuilder( ).append( countif )
				.append( '=' )
				.append( '0' )
				.toString( );
		String divided1 = new StringBuilder( ).append( '1' )
				.append( '/' )
				.append( countif )
				.toString( );
		String iff = new StringBuilder( ).append( ExcelFormulaKeywords.IF )
				.append( '(' )
				.append( equal0 )
				.append( ',' )
				.append( ' ' )
				.append( "\"\"" )
				.append( ',' )
				.append( ' ' )
				.append( divided1 )
				.append( ')' )
				.toString( );
		String formulaText = new StringBuilder( ).append( ExcelFormulaKeywords.SUM )
				.append( '(' )
				.append( iff )
				.append( ')' )
				.toString( );
		// true marks the formula as an array formula, so IF and COUNTIF are evaluated per cell of
		// the range.
		return new ExcelFormula( formulaText, true );
	}
}
