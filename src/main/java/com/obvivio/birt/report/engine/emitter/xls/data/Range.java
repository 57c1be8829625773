package com.obvivio.birt.report.engine.emitter.xls.data;

/**
 * a range is used to represent a range of data, it may be an interval or a
 * list of intervals.
 */
public interface Range {

	/**
	 * The address is what formulas embed; a list of intervals yields several areas in one address.
	 */
	String getAddress( );

	boolean isEmpty( );
}
