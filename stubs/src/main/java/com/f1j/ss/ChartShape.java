/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a chart shape (HSSF cannot write charts; stand-in). */
package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * A chart added to a drawing.
 */
public interface ChartShape
{
	/**
	 * @return the chart's graphic, a ChartGraphic
	 */
	Object getGraphic( ) throws F1Exception;
}
