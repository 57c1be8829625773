/*
 * Builds the Excel formula for BIRT's NPV aggregation. The hint's first parameter value, turned
 * into a double, is the rate, and the hint's cell range supplies the cash flows. A null return
 * means no formula could be made.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormulaKeywords;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class NpvFormulaCreator
{

	/**
	 * Receives the conversion failure before create gives up on the formula.
	 */
	private static Logger logger = Logger.getLogger( NpvFormulaCreator.class.getName( ) );

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// As RunningNpvFormulaCreator over the fixed range: NPV(rate, range) with the rate first.
		// The rate defaults to 0; one that cannot be turned into a double gives no formula.
		assert hint != null;
		assert "NPV".equals( hint.getBirtAggrFunctionName( ) );
		Object rate = 0;
		Object[] paramValues = hint.getParameterValues( );
		// A missing array, an empty array or a null first value all leave the rate at 0, e.g.
		// NPV(0, B2:B9).
		if ( paramValues != null && paramValues.length >= 1
				&& paramValues[0] != null )
		{
			try
			{
				rate = DataTypeUtil.toDouble( paramValues[0] );
			}
			catch ( BirtException e )
			{
				logger.log( Level.WARNING, e.getMessage( ), e );
				return null;
			}
		}
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.NPV,
				new Object[]{
						rate, hint.getCellRange( )
				} );
		return new ExcelFormula( formulaText );
	}
}
