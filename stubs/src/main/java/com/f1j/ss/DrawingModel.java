/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the drawing layer of the active sheet. */
package com.f1j.ss;

import com.f1j.ss.pivot.PivotRange;
import com.f1j.util.F1Exception;

public interface DrawingModel
{
	/** Anchor spanning col1,row1 .. col2,row2 (column first, 0-based). */
	ShapeAnchor createShapeAnchor( int col1, int row1, int col2, int row2 ) throws F1Exception;

	ChartShape addChart( ShapeAnchor anchor ) throws F1Exception;

	/** @return the chart's graphic, a ChartGraphic */
	Object addPivotChart( PivotRange pivot, boolean flag, ShapeAnchor anchor ) throws F1Exception;
}
