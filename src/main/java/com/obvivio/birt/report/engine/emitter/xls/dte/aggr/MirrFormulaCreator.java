package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import org.eclipse.birt.core.exception.BirtException;

public class MirrFormulaCreator
{

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// The finance rate and the reinvestment rate are passed through unchanged, as IRR passes
		// its guess, e.g. MIRR(B2:B9, 0.1, 0.12). Without both no formula is made.
		assert hint != null;
		assert "MIRR".equals( hint.getBirtAggrFunctionName( ) );
		Object[] paramValues = hint.getParameterValues( );
		// If either rate is absent or null the method returns null rather than a formula with an
		// empty argument.
		if ( paramValues == null || paramValues.length < 2
				|| paramValues[0] == null || paramValues[1] == null )
		{
			return null;
		}
		// The order follows Excel's MIRR(values, finance_rate, reinvest_rate). The rates are not
		// converted to numbers here.
		Object[] params = new Object[]{
				hint.getCellRange( ), paramValues[0], paramValues[1]
		};
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.MIRR,
				params );
		return new ExcelFormula( formulaText );
	}
}
