/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the fill part of a cell format (handed on to Apache POI HSSF). */
package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Fill part of a cell format; colours are 0xRRGGBB values.
 */
public interface FillFormat
{
	boolean isVisible( ) throws F1Exception;

	int getForeColor( ) throws F1Exception;

	/** Sets the foreground colour, which makes the fill a visible solid fill. */
	void setForeColor( int rgb ) throws F1Exception;

	void setBackColor( int rgb ) throws F1Exception;

	void setSolid( ) throws F1Exception;
}
