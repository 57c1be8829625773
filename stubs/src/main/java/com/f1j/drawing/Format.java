/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the format of a shape. */
package com.f1j.drawing;

import com.f1j.util.F1Exception;

public interface Format
{
	PlacementFormat placement( ) throws F1Exception;
}
