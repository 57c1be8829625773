/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the format of a block of cells (handed on to Apache POI HSSF). */
package com.f1j.ss;

import java.awt.Color;
import java.util.BitSet;

import com.f1j.paint.color.CustomColor;
import com.f1j.paint.color.OfficeColor;
import com.f1j.util.F1Exception;
import com.f1j.util.NumberFormat;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;

/**
 * The format of a block of cells. It starts with the values of the block's first cell; every
 * property set on it is marked "defined", and setCellFormats writes only the defined properties,
 * merged onto each cell's own style. Colours are 0xRRGGBB ints (an alpha byte is ignored), mapped
 * to the workbook palette when the format is written.
 */
public class CellFormat
{
	private static final int FONT_NAME = 0;
	private static final int FONT_SIZE = 1;
	private static final int BOLD = 2;
	private static final int ITALIC = 3;
	private static final int STRIKE = 4;
	private static final int UNDERLINE = 5;
	private static final int FONT_COLOR = 6;
	private static final int FILL_VISIBLE = 7;
	private static final int FILL_FORE = 8;
	private static final int FILL_BACK = 9;
	private static final int H_ALIGN = 10;
	private static final int V_ALIGN = 11;
	private static final int WRAP = 12;
	private static final int INDENT = 13;
	private static final int READING_ORDER = 14;
	private static final int MERGE = 15;
	private static final int NUMBER = 16;
	/** First of the seven border edges (BorderFormat.EProperty ids 0..6). */
	private static final int BORDER = 17;
	/** Border colour of an edge, BORDER_COLOR + edge id. */
	private static final int BORDER_COLOR = 24;

	/**
	 * In the order of BorderFormat.EStyle. POI 3.9 swaps two names: its BORDER_HAIR (4) is the
	 * file's dotted.
	 */
	private static final short[] HSSF_BORDERS = {HSSFCellStyle.BORDER_NONE, HSSFCellStyle.BORDER_THIN,
			HSSFCellStyle.BORDER_MEDIUM, HSSFCellStyle.BORDER_THICK, HSSFCellStyle.BORDER_HAIR,
			HSSFCellStyle.BORDER_DASHED, HSSFCellStyle.BORDER_DOUBLE, HSSFCellStyle.BORDER_MEDIUM_DASHED,
			HSSFCellStyle.BORDER_MEDIUM_DASH_DOT};

	private final Book book;
	private final BitSet defined = new BitSet( );

	private String fontName;
	private float fontSize;
	private boolean bold;
	private boolean italic;
	private boolean strike;
	private byte underline;
	private int fontColor;
	private boolean fillVisible;
	private int fillFore;
	private int fillBack;
	private com.f1j.paint.AlignFormat.EHorizontal horizontal;
	private com.f1j.paint.AlignFormat.EVertical vertical;
	private boolean wrap;
	private int indent;
	private short readingOrder;
	private boolean merge;
	private String numberFormat;
	private final BorderFormat.EStyle[] borderStyle = new BorderFormat.EStyle[7];
	private final int[] borderColor = new int[7];

	private final Align align = new Align( );
	private final Border border = new Border( );
	private final Fill fill = new Fill( );
	private final Font font = new Font( );

	/**
	 * @param first the style of the block's first cell, whose values the format starts with
	 */
	CellFormat( Book book, HSSFCellStyle first )
	{
		this.book = book;
		Styles styles = book.styles;
		Styles.Style s = styles.read( first );
		fontName = s.fontName;
		fontSize = s.fontHeight / 20f;
		bold = s.bold;
		italic = s.italic;
		strike = s.strike;
		underline = s.underline;
		fontColor = styles.rgb( s.fontColor );
		fillVisible = s.fillPattern != HSSFCellStyle.NO_FILL;
		fillFore = styles.rgb( s.fillFore );
		fillBack = styles.rgb( s.fillBack );
		horizontal = s.align == HSSFCellStyle.ALIGN_LEFT ? AlignFormat.eHorizontalLeft
				: s.align == HSSFCellStyle.ALIGN_RIGHT ? AlignFormat.eHorizontalRight
						: s.align == HSSFCellStyle.ALIGN_JUSTIFY ? AlignFormat.eHorizontalJustify
								: s.align == HSSFCellStyle.ALIGN_CENTER ? AlignFormat.eHorizontalCenter : null;
		vertical = s.valign == HSSFCellStyle.VERTICAL_TOP ? AlignFormat.eVerticalTop
				: s.valign == HSSFCellStyle.VERTICAL_CENTER ? AlignFormat.eVerticalCenter
						: AlignFormat.eVerticalBottom;
		wrap = s.wrap;
		indent = s.indent;
		for ( int edge = 0; edge < 7; edge++ )
		{
			borderStyle[edge] = BorderFormat.EStyle.NONE;
			borderColor[edge] = -1;
		}
		for ( int side = 0; side < 4; side++ )
		{
			borderStyle[side] = toStyle( s.border[side] );
			borderColor[side] = styles.rgb( s.borderColor[side] );
		}
	}

	private static BorderFormat.EStyle toStyle( short hssfBorder )
	{
		for ( int i = 0; i < HSSF_BORDERS.length; i++ )
		{
			if ( HSSF_BORDERS[i] == hssfBorder )
			{
				return BorderFormat.EStyle.values( )[i];
			}
		}
		return BorderFormat.EStyle.THIN; // hair, dash-dot and the other thin lines
	}

	private static int rgbOf( OfficeColor color )
	{
		return ( (Color) color ).getRGB( ) & 0xFFFFFF;
	}

	public AlignFormat align( )
	{
		return align;
	}

	public BorderFormat border( )
	{
		return border;
	}

	/** The border part, to ask which edges are defined. */
	public BorderFormat getBorderFormat( )
	{
		return border;
	}

	public FillFormat fill( ) throws F1Exception
	{
		return fill;
	}

	/** The fill part, to ask which fill properties are defined. */
	public com.f1j.paint.FillFormat getFillFormat( ) throws F1Exception
	{
		return fill;
	}

	public FontFormat font( ) throws F1Exception
	{
		return font;
	}

	public NumberFormat number( ) throws F1Exception
	{
		return new NumberFormat( )
		{

			@Override
			public void setCustomFormat( String pattern ) throws F1Exception
			{
				setValueFormat( pattern );
			}
		};
	}

	/**
	 * @return true when no property has been set
	 */
	public boolean isEmpty( ) throws F1Exception
	{
		return defined.isEmpty( );
	}

	public void setFontStrikeout( boolean strike ) throws F1Exception
	{
		this.strike = strike;
		defined.set( STRIKE );
	}

	public void setFontUnderline( boolean underline ) throws F1Exception
	{
		this.underline = underline ? HSSFFont.U_SINGLE : HSSFFont.U_NONE;
		defined.set( UNDERLINE );
	}

	/**
	 * Sets the number format pattern, e.g. "mm/dd/yy"; a null pattern leaves it unchanged.
	 */
	public void setValueFormat( String pattern ) throws F1Exception
	{
		if ( pattern != null )
		{
			numberFormat = pattern;
			defined.set( NUMBER );
		}
	}

	/**
	 * Writes the defined properties onto every cell of row1,col1..row2,col2 of the sheet. The
	 * top, bottom, left and right borders go on the outer edges of the block, the inside borders
	 * between its cells. A merge merges the block.
	 */
	public void setCellFormats( Sheet sheet, int row1, int col1, int row2, int col2 ) throws F1Exception
	{
		Styles styles = book.styles;
		try
		{
			short fontColorIndex = defined.get( FONT_COLOR ) ? colorIndex( fontColor, HSSFFont.COLOR_NORMAL ) : 0;
			short foreIndex = defined.get( FILL_FORE ) ? colorIndex( fillFore, Styles.AUTOMATIC ) : 0;
			short backIndex = defined.get( FILL_BACK ) ? colorIndex( fillBack, Styles.AUTOMATIC ) : 0;
			short dataFormat = defined.get( NUMBER )
					? book.jbook.getWorkbook( ).createDataFormat( ).getFormat( numberFormat ) : 0;
			for ( int r = row1; r <= row2; r++ )
			{
				for ( int c = col1; c <= col2; c++ )
				{
					HSSFCell cell = sheet.cell( r, c );
					Styles.Style s = styles.read( cell.getCellStyle( ) );
					if ( defined.get( FONT_NAME ) )
						s.fontName = fontName;
					if ( defined.get( FONT_SIZE ) )
						s.fontHeight = (short) Math.round( fontSize * 20 );
					if ( defined.get( BOLD ) )
						s.bold = bold;
					if ( defined.get( ITALIC ) )
						s.italic = italic;
					if ( defined.get( STRIKE ) )
						s.strike = strike;
					if ( defined.get( UNDERLINE ) )
						s.underline = underline;
					if ( defined.get( FONT_COLOR ) )
						s.fontColor = fontColorIndex;
					if ( defined.get( FILL_VISIBLE ) )
						s.fillPattern = fillVisible ? HSSFCellStyle.SOLID_FOREGROUND : HSSFCellStyle.NO_FILL;
					if ( defined.get( FILL_FORE ) )
						s.fillFore = foreIndex;
					if ( defined.get( FILL_BACK ) )
						s.fillBack = backIndex;
					if ( defined.get( H_ALIGN ) )
						s.align = hssfAlign( );
					if ( defined.get( V_ALIGN ) )
						s.valign = vertical == AlignFormat.eVerticalTop ? HSSFCellStyle.VERTICAL_TOP
								: vertical == AlignFormat.eVerticalCenter ? HSSFCellStyle.VERTICAL_CENTER
										: HSSFCellStyle.VERTICAL_BOTTOM;
					if ( defined.get( WRAP ) )
						s.wrap = wrap;
					if ( defined.get( INDENT ) )
						s.indent = (short) indent;
					if ( defined.get( NUMBER ) )
						s.dataFormat = dataFormat;
					// sides: 0 top, 1 bottom, 2 left, 3 right; inside edges 4 horizontal, 5 vertical
					applyBorder( s, 0, r == row1 ? 0 : 4 );
					applyBorder( s, 1, r == row2 ? 1 : 4 );
					applyBorder( s, 2, c == col1 ? 2 : 5 );
					applyBorder( s, 3, c == col2 ? 3 : 5 );
					cell.setCellStyle( styles.get( s ) );
				}
			}
		}
		catch ( RuntimeException e )
		{
			throw new F1Exception( "Cannot format the cells: " + e.getMessage( ), e );
		}
		if ( defined.get( MERGE ) )
		{
			sheet.merge( row1, col1, row2, col2, merge );
		}
	}

	private short colorIndex( int rgb, short automatic )
	{
		return rgb == -1 ? automatic : book.styles.colorIndex( rgb );
	}

	private short hssfAlign( )
	{
		return horizontal == AlignFormat.eHorizontalLeft ? HSSFCellStyle.ALIGN_LEFT
				: horizontal == AlignFormat.eHorizontalRight ? HSSFCellStyle.ALIGN_RIGHT
						: horizontal == AlignFormat.eHorizontalJustify ? HSSFCellStyle.ALIGN_JUSTIFY
								: horizontal == AlignFormat.eHorizontalCenter ? HSSFCellStyle.ALIGN_CENTER
										: HSSFCellStyle.ALIGN_GENERAL;
	}

	private void applyBorder( Styles.Style s, int side, int edge )
	{
		if ( defined.get( BORDER + edge ) )
		{
			s.border[side] = HSSF_BORDERS[borderStyle[edge].ordinal( )];
		}
		if ( defined.get( BORDER_COLOR + edge ) )
		{
			s.borderColor[side] = colorIndex( borderColor[edge], HSSFFont.COLOR_NORMAL );
		}
	}

	/** Alignment part. */
	private class Align implements AlignFormat
	{
		@Override
		public void setHorizontalAlignment( com.f1j.paint.AlignFormat.EHorizontal alignment )
		{
			horizontal = alignment;
			defined.set( H_ALIGN );
		}

		@Override
		public void setVerticalAlignment( com.f1j.paint.AlignFormat.EVertical alignment )
		{
			vertical = alignment;
			defined.set( V_ALIGN );
		}

		@Override
		public void setWordWrap( boolean wordWrap )
		{
			wrap = wordWrap;
			defined.set( WRAP );
		}

		@Override
		public void setIndent( int level )
		{
			indent = level;
			defined.set( INDENT );
		}

		@Override
		public void setReadingOrder( short order )
		{
			// kept only: the HSSF 3.9 usermodel cannot write a reading order
			readingOrder = order;
			defined.set( READING_ORDER );
		}

		@Override
		public void setMergeCells( boolean mergeCells )
		{
			merge = mergeCells;
			defined.set( MERGE );
		}
	}

	/** Border part. */
	private class Border implements BorderFormat
	{
		@Override
		public EStyle getStyle( EProperty edge )
		{
			return borderStyle[edge.id];
		}

		@Override
		public OfficeColor getBorderColor( EProperty edge )
		{
			int rgb = borderColor[edge.id];
			return rgb == -1 ? null : new CustomColor( new Color( rgb ) );
		}

		@Override
		public boolean isDefineProp( EProperty edge )
		{
			return defined.get( BORDER + edge.id );
		}

		@Override
		public void setStyle( EProperty edge, EStyle style )
		{
			// a diagonal is kept only: the HSSF 3.9 usermodel cannot write one
			borderStyle[edge.id] = style;
			defined.set( BORDER + edge.id );
		}

		@Override
		public void setStyleAndColor( EProperty edge, EStyle style, OfficeColor color )
		{
			setStyle( edge, style );
			if ( color != null )
			{
				setColor( edge, rgbOf( color ) );
			}
		}

		@Override
		public void setStyleAndColor( EProperty edge, EStyle style, int rgb )
		{
			setStyle( edge, style );
			setColor( edge, rgb & 0xFFFFFF );
		}

		private void setColor( EProperty edge, int rgb )
		{
			borderColor[edge.id] = rgb;
			defined.set( BORDER_COLOR + edge.id );
		}
	}

	/** Fill part. */
	private class Fill implements FillFormat, com.f1j.paint.FillFormat
	{
		@Override
		public boolean isVisible( )
		{
			return fillVisible;
		}

		@Override
		public int getForeColor( )
		{
			return fillFore == -1 ? 0 : 0xFF000000 | fillFore;
		}

		@Override
		public void setForeColor( int rgb )
		{
			fillFore = rgb & 0xFFFFFF;
			defined.set( FILL_FORE );
			setVisible( );
		}

		@Override
		public void setBackColor( int rgb )
		{
			fillBack = rgb & 0xFFFFFF;
			defined.set( FILL_BACK );
		}

		@Override
		public void setSolid( )
		{
			setVisible( );
		}

		private void setVisible( )
		{
			fillVisible = true;
			defined.set( FILL_VISIBLE );
		}

		@Override
		public boolean isDefineProp( com.f1j.paint.FillFormat.EProperty property )
		{
			return defined.get( property == com.f1j.paint.FillFormat.eVisible ? FILL_VISIBLE : FILL_FORE );
		}
	}

	/** Font part. */
	private class Font implements FontFormat
	{
		@Override
		public void setBold( boolean b )
		{
			bold = b;
			defined.set( BOLD );
		}

		@Override
		public void setItalic( boolean i )
		{
			italic = i;
			defined.set( ITALIC );
		}

		@Override
		public void setStrikethrough( boolean s )
		{
			strike = s;
			defined.set( STRIKE );
		}

		@Override
		public void setUnderline( short u )
		{
			underline = (byte) u;
			defined.set( UNDERLINE );
		}

		@Override
		public void setName( String name )
		{
			fontName = name;
			defined.set( FONT_NAME );
		}

		/** A size of 0 or less (no size given) leaves the size unchanged. */
		@Override
		public void setSizePoints( float size )
		{
			if ( size > 0 )
			{
				fontSize = size;
				defined.set( FONT_SIZE );
			}
		}

		@Override
		public void setColor( int rgb )
		{
			fontColor = rgb & 0xFFFFFF;
			defined.set( FONT_COLOR );
		}

		/** A null colour leaves the colour unchanged. */
		@Override
		public void setTextColor( OfficeColor color )
		{
			if ( color != null )
			{
				setColor( rgbOf( color ) );
			}
		}
	}
}
