/*
 * Extension data for an exported extended item such as a chart. It keeps the source content, an
 * optional set of crosstab bindings and an optional result-view generator, from which the result
 * set view is produced on demand.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.formula.IResultViewGenerator;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;

import org.eclipse.birt.report.engine.content.IContent;

public class ExtendedItemInfo
{

	private IContent content;

	private IResultViewGenerator resultViewGenerator;

	private CrosstabBindings crosstabBindings;

	public ExtendedItemInfo( IContent content )
	{
		this.content = content;
	}

	public IContent getContent( )
	{
		return content;
	}

	public CrosstabBindings getCrosstabBindings( )
	{
		return crosstabBindings;
	}

	public void setCrosstabBindings( CrosstabBindings crosstabBindings )
	{
		this.crosstabBindings = crosstabBindings;
	}

	public ResultSetView getResultSetView( )
	{
		// With no generator set this returns null instead of failing, so callers must handle a
		// missing view.
		if ( resultViewGenerator != null )
		{
			return resultViewGenerator.getResultSetView( );
		}
		return null;
	}

	public void setResultViewGenerator( IResultViewGenerator resultViewGenerator )
	{
		this.resultViewGenerator = resultViewGenerator;
	}

	public IResultViewGenerator getResultViewGenerator( )
	{
		return resultViewGenerator;

	}
}
