/* Replacement, written for this project, of the outside spreadsheet output API: Range (type only). */
package com.obvivio.spreadsheet.impl.output;

/**
 * A cell range written by the alternative spreadsheet output.
 */
public interface Range
{

	/**
	 * @return the index of the last row of the range
	 */
	int getLastRowIndex( );
}
