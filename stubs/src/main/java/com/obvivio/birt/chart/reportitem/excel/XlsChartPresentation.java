/* Replacement, written for this project, of the outside chart-to-spreadsheet API: the host piece that hands a chart item's XlsChartGenerator to the emitter as the chart's value. */
package com.obvivio.birt.chart.reportitem.excel;

import com.ibm.icu.util.ULocale;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.ReportItemPresentationBase;

/**
 * Presentation of a chart item for a spreadsheet emitter that takes live charts: instead of an
 * image, the chart's value is an {@link XlsChartGenerator} of the chart. The engine keeps it as
 * the raw value of the chart's foreign content (output type unknown), and the emitter reads the
 * chart's rows from that content's result set itself.
 */
public class XlsChartPresentation extends ReportItemPresentationBase
{

	@Override
	public Object onRowSets( IBaseResultSet[] results ) throws BirtException
	{
		return new XlsChartGeneratorImpl( modelHandle, ULocale.forLocale( locale ) );
	}

	@Override
	public int getOutputType( )
	{
		return OUTPUT_AS_UNKNOWN;
	}

	/** Not an image: nothing for the engine's image cache. */
	@Override
	public boolean isCacheable( )
	{
		return false;
	}
}
