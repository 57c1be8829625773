package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

/**
 * Creates the ISTOPN formula; it differs from ISBOTTOMN only in the sort order it passes on.
 */
public class IsTopNFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// As ISBOTTOMN with order 0, so the largest value gets rank 1: RANK(B4, B2:B9, 0)<=3.
		assert hint != null;
		assert "ISTOPN".equals( hint.getBirtAggrFunctionName( ) );
		return IsBottomNFormulaCreator.create( hint, 0 );
	}
}
