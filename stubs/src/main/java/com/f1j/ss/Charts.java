/* Replacement, written for this project, of the com.f1j spreadsheet engine API: charts (HSSF cannot write charts; a stand-in shown as a text box, handed on to Apache POI HSSF). */
package com.f1j.ss;

import java.util.ArrayList;
import java.util.List;

import com.f1j.ss.pivot.PivotRange;
import com.f1j.util.F1Exception;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFTextbox;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Charts added to a sheet's drawing. HSSF cannot write charts: each chart is a text box at the
 * chart's anchor that names what the chart was given (type, title, each series' value and category
 * ranges, or the pivot table of a pivot chart), rewritten whenever that changes.
 */
final class Charts
{
	private Charts( )
	{
	}

	static ChartShape addChart( Sheet sheet, CellAnchor anchor ) throws F1Exception
	{
		final ChartGraphic graphic = new Graphic( textbox( sheet, anchor ), null );
		return new ChartShape( )
		{

			@Override
			public Object getGraphic( )
			{
				return graphic;
			}
		};
	}

	/** @return the chart's graphic */
	static Object addPivotChart( Sheet sheet, PivotRange pivot, boolean flag, CellAnchor anchor ) throws F1Exception
	{
		return new Graphic( textbox( sheet, anchor ), pivot );
	}

	private static HSSFTextbox textbox( Sheet sheet, CellAnchor a )
	{
		HSSFClientAnchor anchor = new HSSFClientAnchor( 0, 0, 0, 0, (short) a.col1, a.row1, (short) a.col2, a.row2 );
		anchor.setAnchorType( a.placement );
		return sheet.hssf.createDrawingPatriarch( ).createTextbox( anchor );
	}

	/** A chart's graphic, shown in its text box. */
	private static class Graphic implements ChartGraphic
	{
		private final HSSFTextbox textbox;
		private final PivotRange pivot;
		private String type;
		private String title;
		private String categoryFormat;
		private final List<String> series = new ArrayList<String>( );

		Graphic( HSSFTextbox textbox, PivotRange pivot )
		{
			this.textbox = textbox;
			this.pivot = pivot;
			show( );
		}

		@Override
		public void setChartType( String type )
		{
			this.type = type;
			show( );
		}

		@Override
		public void setTitle( String title )
		{
			this.title = title;
			show( );
		}

		@Override
		public void setCategoryFormat( String format )
		{
			this.categoryFormat = format;
			show( );
		}

		@Override
		public void addSeries( String name, String values, String categories )
		{
			series.add( "Series " + name + ": values " + values
					+ ( categories != null ? ", categories " + categories : "" ) );
			show( );
		}

		private void show( )
		{
			StringBuilder text = new StringBuilder( "Chart: " ).append( type != null ? type : "(no type)" );
			if ( title != null )
			{
				text.append( "\nTitle: " ).append( title );
			}
			if ( pivot != null )
			{
				text.append( "\nPivot chart over " ).append( address( pivot.getBounds( ) ) );
			}
			for ( String s : series )
			{
				text.append( '\n' ).append( s );
			}
			if ( categoryFormat != null )
			{
				text.append( "\nCategory format: " ).append( categoryFormat );
			}
			textbox.setString( new HSSFRichTextString( text.toString( ) ) );
		}

		/** @return the range as Sheet!$A$1:$B$2 */
		private static String address( Range range )
		{
			if ( range == null )
			{
				return "(no pivot table)";
			}
			try
			{
				return new CellRangeAddress( range.getRow1( ), range.getRow2( ), range.getCol1( ), range.getCol2( ) )
						.formatAsString( range.getSheet( 0 ).getName( ), true );
			}
			catch ( F1Exception e )
			{
				return "(no range: " + e.getMessage( ) + ")";
			}
		}
	}
}
