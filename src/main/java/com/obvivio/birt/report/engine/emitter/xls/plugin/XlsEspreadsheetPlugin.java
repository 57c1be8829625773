/*
 * Bundle activator for this emitter plugin; start only hands the bundle context to BIRTPlugin.
 */
package com.obvivio.birt.report.engine.emitter.xls.plugin;

import org.eclipse.birt.core.plugin.BIRTPlugin;
import org.osgi.framework.BundleContext;

public class XlsEspreadsheetPlugin extends BIRTPlugin{
	public void start( BundleContext context ) throws Exception
	{
		super.start( context );
	}
}
