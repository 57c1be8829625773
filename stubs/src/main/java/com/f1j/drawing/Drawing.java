/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the drawing layer of a sheet. */
package com.f1j.drawing;

import com.f1j.ss.ShapeAnchor;
import com.f1j.util.F1Exception;

public interface Drawing
{
	/**
	 * Adds a picture from its image bytes (PNG, JPEG, ...) at the anchor.
	 */
	Shape addPicture( byte[] image, ShapeAnchor anchor ) throws F1Exception;
}
