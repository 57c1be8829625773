/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a shape of the drawing layer. */
package com.f1j.drawing;

import com.f1j.util.F1Exception;

public interface Shape
{
	/**
	 * @return a copy of the shape's format; setFormat applies it
	 */
	Format getFormat( ) throws F1Exception;

	void setFormat( Format format ) throws F1Exception;
}
