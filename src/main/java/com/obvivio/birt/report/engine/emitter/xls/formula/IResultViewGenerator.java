/*
 * Contract for producing a result set view: finish prepares it and getResultSetView returns it,
 * possibly null.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

public interface IResultViewGenerator
{

	void finish( );

	public ResultSetView getResultSetView( );

	void setGeneratorCondition( IViewGeneratorCondition generatorCondition );
}
