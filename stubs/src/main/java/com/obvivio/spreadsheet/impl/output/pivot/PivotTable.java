/* Replacement, written for this project, of the outside spreadsheet output API: PivotTable (type only). */
package com.obvivio.spreadsheet.impl.output.pivot;

import com.obvivio.spreadsheet.impl.output.Range;

/**
 * A pivot table written by the alternative spreadsheet output.
 */
public interface PivotTable
{

	/**
	 * @return the cell range the pivot table covers
	 */
	Range getTableRange1( );
}
