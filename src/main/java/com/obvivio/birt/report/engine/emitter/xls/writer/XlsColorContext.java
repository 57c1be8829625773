/*
 * Maps colors to workbook palette slots so each color is registered in the book model once and
 * then reused. Slots are handed out in order from index 20 upward.
 */
package com.obvivio.birt.report.engine.emitter.xls.writer;

import com.f1j.ss.BookModel;
import com.f1j.util.F1Exception;

import java.awt.Color;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XlsColorContext
{
	private BookModel bookModel;
	/**
	 * Next free palette slot; it advances by one only after a color has been written to the
	 * palette.
	 */
	private int nextColorIndex = 20;
	private Hashtable<java.awt.Color, Integer> cachedColors = new Hashtable<java.awt.Color, Integer>( );

	public XlsColorContext( BookModel bookModel )
	{
		this.bookModel = bookModel;

	}

	/**
	 * Returns the palette's RGB for the color with the top byte set, which as an ARGB int reads as
	 * fully opaque; it returns 0 if the book model throws, in which case a new color is not cached
	 * and its slot is not used up.
	 */
	public int getXlsColor( java.awt.Color color )
	{
		int iRGB = 0;
		try
		{
			int colorIndex;
			if ( cachedColors.containsKey( color ) )
				colorIndex = cachedColors.get( color ).intValue( );
			else
			{
				colorIndex = nextColorIndex;
				bookModel.setPaletteRGB( colorIndex, color.getRed( ),
						color.getGreen( ), color.getBlue( ) );
				cachedColors.put( color, nextColorIndex++ );
			}
			iRGB = 0xFF000000 | bookModel.getPaletteRGB( colorIndex );
		}
		catch ( F1Exception ex )
		{
		    logger.log(Level.SEVERE, ex.getLocalizedMessage());
		}
		return iRGB;
	}
	
	protected static Logger logger = Logger.getLogger( XlsColorContext.class.getName( ) );
}
