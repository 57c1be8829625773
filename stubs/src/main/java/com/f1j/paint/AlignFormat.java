/* Replacement, written for this project, of the com.f1j spreadsheet engine API: alignment values. */
package com.f1j.paint;

/**
 * Alignment values shared by the format interfaces.
 */
public interface AlignFormat
{
	/** A horizontal alignment value. */
	final class EHorizontal
	{
		private final String name;

		private EHorizontal( String name )
		{
			this.name = name;
		}

		@Override
		public String toString( )
		{
			return name;
		}
	}

	/** A vertical alignment value. */
	final class EVertical
	{
		private final String name;

		private EVertical( String name )
		{
			this.name = name;
		}

		@Override
		public String toString( )
		{
			return name;
		}
	}

	EHorizontal eHorizontalLeft = new EHorizontal( "left" );
	EHorizontal eHorizontalCenter = new EHorizontal( "center" );
	EHorizontal eHorizontalRight = new EHorizontal( "right" );
	EHorizontal eHorizontalJustify = new EHorizontal( "justify" );

	EVertical eVerticalTop = new EVertical( "top" );
	EVertical eVerticalCenter = new EVertical( "center" );
	EVertical eVerticalBottom = new EVertical( "bottom" );
}
