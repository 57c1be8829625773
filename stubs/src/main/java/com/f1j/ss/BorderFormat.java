/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the border part of a cell format (handed on to Apache POI HSSF). */
package com.f1j.ss;

import com.f1j.paint.color.OfficeColor;
import com.f1j.util.F1Exception;

/**
 * Border part of a cell format.
 */
public interface BorderFormat
{
	/** Id of a border edge. */
	final class EProperty
	{
		final int id;

		private EProperty( int id )
		{
			this.id = id;
		}
	}

	/** Border line styles. */
	enum EStyle
	{
		NONE, THIN, MEDIUM, THICK, DOTTED, DASHED, DOUBLE, MEDIUM_DASHED, MEDIUM_DASH_DOT
	}

	EProperty eBorderTop = new EProperty( 0 );
	EProperty eBorderBottom = new EProperty( 1 );
	EProperty eBorderLeft = new EProperty( 2 );
	EProperty eBorderRight = new EProperty( 3 );
	/** Lines between the rows of a block. */
	EProperty eBorderInsideHoriz = new EProperty( 4 );
	/** Lines between the columns of a block. */
	EProperty eBorderInsideVert = new EProperty( 5 );
	/** Diagonal; kept in the format, the HSSF 3.9 usermodel cannot write it. */
	EProperty eBorderDiagDown = new EProperty( 6 );

	EStyle getStyle( EProperty edge );

	OfficeColor getBorderColor( EProperty edge );

	boolean isDefineProp( EProperty edge );

	void setStyle( EProperty edge, EStyle style );

	void setStyleAndColor( EProperty edge, EStyle style, OfficeColor color );

	/** Style and colour given as 0xRRGGBB. */
	void setStyleAndColor( EProperty edge, EStyle style, int rgb ) throws F1Exception;
}
