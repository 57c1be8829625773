/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the anchor of a shape on cells. */
package com.f1j.ss;

import com.f1j.util.F1Exception;

public interface ShapeAnchor
{
	/** Move with the cells but do not size (ClientAnchor.MOVE_DONT_RESIZE). */
	short eMove = 2;

	void setPlacementStyle( short style ) throws F1Exception;
}
