/* Replacement, written for this project, of the outside chart-to-spreadsheet API: the host piece that chooses a chart item's presentation (live spreadsheet chart or BIRT's image). */
package com.obvivio.birt.chart.reportitem.excel;

import java.util.Arrays;

import org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase;
import org.eclipse.birt.report.engine.extension.IReportItemPresentation;
import org.eclipse.birt.report.engine.extension.IReportItemPresentationInfo;

/**
 * BIRT's chart item factory, except that a render whose supported image formats hold "XLS" (an
 * emitter that takes live charts and does not export charts as images) gets an
 * {@link XlsChartPresentation}. Every other render keeps BIRT's presentation, an image.
 */
public class XlsChartReportItemFactory extends ChartReportItemFactoryBase
{

	/** The image format by which an emitter asks for live charts. */
	static final String LIVE_CHART_FORMAT = "XLS"; //$NON-NLS-1$

	@Override
	public IReportItemPresentation createReportItemPresentation(
			IReportItemPresentationInfo info )
	{
		String formats = info.getSupportedImageFormats( );
		if ( formats != null && Arrays.asList( formats.split( ";" ) ).contains( LIVE_CHART_FORMAT ) ) //$NON-NLS-1$
		{
			return new XlsChartPresentation( );
		}
		return super.createReportItemPresentation( info );
	}
}
