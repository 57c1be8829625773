/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the size and placement part of a shape format. */
package com.f1j.drawing;

import com.f1j.util.F1Exception;

public interface PlacementFormat
{
	void setScaleRelativeToOriginalSize( boolean relative ) throws F1Exception;

	void setLockAspectRatio( boolean lock ) throws F1Exception;

	void setHeight( int height ) throws F1Exception;

	void setWidth( int width ) throws F1Exception;
}
