/*
 * Builds the Excel formula for BIRT's PERCENTILE aggregation. The hint's cell range comes first
 * and its first parameter value, as a double, comes second. A null return means no formula could
 * be made.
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

public class PercentileFormulaCreator
{

	/**
	 * Logs the conversion failure that makes create return null.
	 */
	private static Logger logger = Logger.getLogger( PercentileFormulaCreator.class.getName( ) );

	public static IExcelFormula create( ExcelFormulaHint hint )
			throws BirtException
	{
		// Builds PERCENTILE(range, p) as QuartileFormulaCreator does: p defaults to 0, and a value
		// that cannot be turned into a double gives no formula. BIRT and Excel both take 0 <= p <= 1.
		assert hint != null;
		assert "PERCENTILE".equals( hint.getBirtAggrFunctionName( ) );
		Object percentile = 0;
		Object[] paramValues = hint.getParameterValues( );
		// With no parameter array, an empty one or a null first value, p stays 0, giving e.g.
		// PERCENTILE(B2:B9, 0).
		if ( paramValues != null && paramValues.length >= 1
				&& paramValues[0] != null )
		{
			try
			{
				// The converted Double replaces the Integer default, so e.g. 0.9 gives
				// PERCENTILE(B2:B9, 0.9).
				percentile = DataTypeUtil.toDouble( paramValues[0] );
			}
			catch ( BirtException e )
			{
				logger.log( Level.WARNING, e.getMessage( ), e );
				return null;
			}
		}
		String formulaText = Utils.createFormulaText( ExcelFormulaKeywords.PERCENTILE,
				new Object[]{
						hint.getCellRange( ), percentile
				} );
		return new ExcelFormula( formulaText );
	}
}
