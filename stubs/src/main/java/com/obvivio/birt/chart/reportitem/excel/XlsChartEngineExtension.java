/* Replacement, written for this project, of the outside chart-to-spreadsheet API: the host piece that puts the chart item factory in place when a report engine starts. */
package com.obvivio.birt.chart.reportitem.excel;

import org.eclipse.birt.chart.reportitem.IChartReportItemFactory;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.extension.engine.IReportEngineExtension;
import org.eclipse.birt.report.engine.extension.engine.ReportEngineExtensionAdapter;
import org.eclipse.birt.report.engine.extension.engine.ReportEngineExtensionFactoryAdapter;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Declared in plugin.xml as an engine extension (extension point
 * org.eclipse.birt.core.FactoryService, type org.eclipse.birt.report.engine.extension), which
 * every report engine creates when it starts. It registers, for the engine's lifetime, an adapter
 * factory that gives chart item handles an {@link XlsChartReportItemFactory}: BIRT's chart
 * presentation asks the platform's adapter manager for that factory before it falls back to its
 * own. The extension takes part in no task (needExtension is false).
 */
public class XlsChartEngineExtension extends ReportEngineExtensionFactoryAdapter
{

	static final String NAME = "com.obvivio.birt.chart.reportitem.excel"; //$NON-NLS-1$

	@Override
	public String getExtensionName( )
	{
		return NAME;
	}

	@Override
	public IReportEngineExtension createExtension( IReportEngine engine )
	{
		final IAdapterFactory adapters = new IAdapterFactory( ) {

			private final IChartReportItemFactory factory = new XlsChartReportItemFactory( );

			@SuppressWarnings( "rawtypes" )
			public Object getAdapter( Object adaptableObject, Class adapterType )
			{
				return adapterType == IChartReportItemFactory.class ? factory : null;
			}

			@SuppressWarnings( "rawtypes" )
			public Class[] getAdapterList( )
			{
				return new Class[]{IChartReportItemFactory.class};
			}
		};
		Platform.getAdapterManager( ).registerAdapters( adapters, ExtendedItemHandle.class );
		return new ReportEngineExtensionAdapter( engine ) {

			@Override
			public String getExtensionName( )
			{
				return NAME;
			}

			@Override
			public void close( )
			{
				Platform.getAdapterManager( ).unregisterAdapters( adapters,
						ExtendedItemHandle.class );
			}
		};
	}
}
