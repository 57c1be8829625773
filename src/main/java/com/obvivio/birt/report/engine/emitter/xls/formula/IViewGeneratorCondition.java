package com.obvivio.birt.report.engine.emitter.xls.formula;

/**
 * Lets a generator skip rebuilding a view it already has.
 */
public interface IViewGeneratorCondition
{

	/**
	 * when the view generator can continue
	 * 
	 * @return true if the view generator can continue
	 */
	boolean canGenerate( );
}
