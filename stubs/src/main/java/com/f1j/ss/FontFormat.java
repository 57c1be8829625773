/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the font part of a cell format (handed on to Apache POI HSSF). */
package com.f1j.ss;

import com.f1j.paint.color.OfficeColor;
import com.f1j.util.F1Exception;

/**
 * Font part of a cell format.
 */
public interface FontFormat
{
	/** Single underline (HSSFFont.U_SINGLE). */
	short eUnderlineSingle = 1;

	void setBold( boolean bold ) throws F1Exception;

	void setItalic( boolean italic ) throws F1Exception;

	void setStrikethrough( boolean strike ) throws F1Exception;

	void setUnderline( short underline ) throws F1Exception;

	void setName( String name ) throws F1Exception;

	void setSizePoints( float size ) throws F1Exception;

	/** Colour as 0xRRGGBB. */
	void setColor( int rgb ) throws F1Exception;

	void setTextColor( OfficeColor color ) throws F1Exception;
}
