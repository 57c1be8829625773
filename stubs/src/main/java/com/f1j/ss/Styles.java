/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the style cache of a workbook (handed on to Apache POI HSSF). */
package com.f1j.ss;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

/**
 * HSSF cell styles and fonts are shared objects and limited in number (about 4000 styles per file),
 * so equal ones are created once and reused. Colours given as RGB are mapped to palette indexes.
 */
final class Styles
{
	/** Palette index HSSF uses for "automatic" colours. */
	static final short AUTOMATIC = HSSFColor.AUTOMATIC.index;

	/**
	 * All the properties of an HSSF cell style, its font included; a value object used as the
	 * cache key.
	 */
	static final class Style implements Cloneable
	{
		String fontName;
		short fontHeight;
		boolean bold;
		boolean italic;
		boolean strike;
		byte underline;
		short fontColor;
		short fillPattern;
		short fillFore;
		short fillBack;
		/** Border styles and colours, indexed top, bottom, left, right. */
		short[] border = new short[4];
		short[] borderColor = new short[4];
		short align;
		short valign;
		boolean wrap;
		short indent;
		short rotation;
		short dataFormat;
		boolean locked;
		boolean hidden;

		List<Object> fontKey( )
		{
			return Arrays.<Object> asList( fontName, fontHeight, bold, italic, strike, underline, fontColor );
		}

		private List<Object> key( )
		{
			return Arrays.<Object> asList( fontKey( ), fillPattern, fillFore, fillBack,
					Arrays.toString( border ), Arrays.toString( borderColor ), align, valign, wrap, indent,
					rotation, dataFormat, locked, hidden );
		}

		@Override
		public boolean equals( Object o )
		{
			return o instanceof Style && key( ).equals( ( (Style) o ).key( ) );
		}

		@Override
		public int hashCode( )
		{
			return key( ).hashCode( );
		}

		@Override
		protected Style clone( )
		{
			try
			{
				Style s = (Style) super.clone( );
				s.border = border.clone( );
				s.borderColor = borderColor.clone( );
				return s;
			}
			catch ( CloneNotSupportedException e )
			{
				throw new IllegalStateException( e );
			}
		}
	}

	private final HSSFWorkbook workbook;
	private final Map<Style, HSSFCellStyle> styles = new HashMap<Style, HSSFCellStyle>( );
	private final Map<Short, Style> byIndex = new HashMap<Short, Style>( );
	private final Map<List<Object>, HSSFFont> fonts = new HashMap<List<Object>, HSSFFont>( );

	Styles( HSSFWorkbook workbook )
	{
		this.workbook = workbook;
	}

	/**
	 * @return the properties of an existing style (a copy the caller may change)
	 */
	Style read( HSSFCellStyle cs )
	{
		Style s = byIndex.get( cs.getIndex( ) );
		if ( s == null )
		{
			s = new Style( );
			HSSFFont f = cs.getFont( workbook );
			s.fontName = f.getFontName( );
			s.fontHeight = f.getFontHeight( );
			s.bold = f.getBoldweight( ) >= HSSFFont.BOLDWEIGHT_BOLD;
			s.italic = f.getItalic( );
			s.strike = f.getStrikeout( );
			s.underline = f.getUnderline( );
			s.fontColor = f.getColor( );
			s.fillPattern = cs.getFillPattern( );
			s.fillFore = cs.getFillForegroundColor( );
			s.fillBack = cs.getFillBackgroundColor( );
			s.border = new short[]{cs.getBorderTop( ), cs.getBorderBottom( ), cs.getBorderLeft( ),
					cs.getBorderRight( )};
			s.borderColor = new short[]{cs.getTopBorderColor( ), cs.getBottomBorderColor( ),
					cs.getLeftBorderColor( ), cs.getRightBorderColor( )};
			s.align = cs.getAlignment( );
			s.valign = cs.getVerticalAlignment( );
			s.wrap = cs.getWrapText( );
			s.indent = cs.getIndention( );
			s.rotation = cs.getRotation( );
			s.dataFormat = cs.getDataFormat( );
			s.locked = cs.getLocked( );
			s.hidden = cs.getHidden( );
			byIndex.put( cs.getIndex( ), s );
		}
		return s.clone( );
	}

	/**
	 * @return the HSSF style with exactly these properties, created on first use
	 */
	HSSFCellStyle get( Style s )
	{
		HSSFCellStyle cs = styles.get( s );
		if ( cs == null )
		{
			Style key = s.clone( );
			cs = workbook.createCellStyle( );
			cs.setFont( font( key ) );
			cs.setFillPattern( key.fillPattern );
			cs.setFillForegroundColor( key.fillFore );
			cs.setFillBackgroundColor( key.fillBack );
			cs.setBorderTop( key.border[0] );
			cs.setBorderBottom( key.border[1] );
			cs.setBorderLeft( key.border[2] );
			cs.setBorderRight( key.border[3] );
			cs.setTopBorderColor( key.borderColor[0] );
			cs.setBottomBorderColor( key.borderColor[1] );
			cs.setLeftBorderColor( key.borderColor[2] );
			cs.setRightBorderColor( key.borderColor[3] );
			cs.setAlignment( key.align );
			cs.setVerticalAlignment( key.valign );
			cs.setWrapText( key.wrap );
			cs.setIndention( key.indent );
			cs.setRotation( key.rotation );
			cs.setDataFormat( key.dataFormat );
			cs.setLocked( key.locked );
			cs.setHidden( key.hidden );
			styles.put( key, cs );
			byIndex.put( cs.getIndex( ), key );
		}
		return cs;
	}

	private HSSFFont font( Style s )
	{
		List<Object> key = s.fontKey( );
		HSSFFont f = fonts.get( key );
		if ( f == null )
		{
			f = workbook.createFont( );
			f.setFontName( s.fontName );
			f.setFontHeight( s.fontHeight );
			f.setBoldweight( s.bold ? HSSFFont.BOLDWEIGHT_BOLD : HSSFFont.BOLDWEIGHT_NORMAL );
			f.setItalic( s.italic );
			f.setStrikeout( s.strike );
			f.setUnderline( s.underline );
			f.setColor( s.fontColor );
			fonts.put( key, f );
		}
		return f;
	}

	/**
	 * @return the palette index of an 0xRRGGBB colour: the slot holding exactly that colour, else the
	 *         most similar one
	 */
	short colorIndex( int rgb )
	{
		HSSFPalette palette = workbook.getCustomPalette( );
		byte r = (byte) ( rgb >> 16 ), g = (byte) ( rgb >> 8 ), b = (byte) rgb;
		HSSFColor color = palette.findColor( r, g, b );
		if ( color == null )
		{
			color = palette.findSimilarColor( r, g, b );
		}
		return color.getIndex( );
	}

	/**
	 * @return the 0xRRGGBB colour of a palette index, or -1 for "automatic" and unknown indexes
	 */
	int rgb( short index )
	{
		HSSFColor color = index == AUTOMATIC ? null : workbook.getCustomPalette( ).getColor( index );
		if ( color == null )
		{
			return -1;
		}
		short[] t = color.getTriplet( );
		return ( t[0] << 16 ) | ( t[1] << 8 ) | t[2];
	}
}
