/*
 * Wraps another Excel writer and forwards every call to it unchanged, except that row starts and
 * ends are filtered through one flag. A start is passed on only when no row is open, and an end
 * only when one is. For example, startRow, startRow, endRow, endRow reaches the wrapped writer as
 * one startRow and one endRow.
 */
package com.obvivio.birt.report.engine.emitter.xls.writer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.emitter.excel.BookmarkDef;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;

public class WriterDecorator implements IExcelWriter
{

	/**
	 * Wrapped writer that receives every forwarded call; set once in the constructor.
	 */
	private IExcelWriter writer;
	/**
	 * True between a forwarded start and the next forwarded end; only the row methods read or
	 * change it.
	 */
	private boolean isRowStarted = false;

	public WriterDecorator( IExcelWriter writer )
	{
		this.writer = writer;
	}

	public void end( ) throws IOException
	{
		writer.end( );
	}

	public void endRow( )
	{
		// An end with no open row is dropped, so repeated ends reach the wrapped writer once.
		if ( !isRowStarted )
		{
			return;
		}
		isRowStarted = false;
		writer.endRow( );
	}

	public void endSheet( double[] cols, String orientation, int pageWidth,
			int pageHeight, float marginLeft, float marginRight,
			float marginTop, float marginBottom )
	{
		writer.endSheet( cols, orientation, pageWidth, pageHeight, marginLeft,
				marginRight, marginTop, marginBottom );
	}

	public void endSheet( )
	{
		writer.endSheet( );
	}

	public void outputData( SheetData data, StyleEntry style, int offset,
			int colSpan ) throws IOException
	{
		writer.outputData( data, style, offset, colSpan );
	}

	public void outputData( String sheetName, SheetData data, StyleEntry style,
			int offset, int colSpan ) throws IOException
	{
		writer.outputData( sheetName, data, style, offset, colSpan );
	}

	public void outputData( int col, int row, int type, Object value )
	{
		writer.outputData( col, row, type, value );
	}

	public void start( IReportContent report, Map<StyleEntry, Integer> styleMap,
			HashMap<String, BookmarkDef> bookmarkList ) throws IOException
	{
		writer.start( report, styleMap, bookmarkList );
	}

	public void startRow( double height )
	{
		// A second start while a row is open is ignored, so the wrapped writer never sees nested
		// rows; both startRow overloads share this one flag.
		if ( isRowStarted )
		{
			return;
		}
		isRowStarted = true;
		writer.startRow( height );
	}

	public void startRow( )
	{
		if ( isRowStarted )
		{
			return;
		}
		isRowStarted = true;
		writer.startRow( );
	}

	public void startSheet( double[] cols, String pageHeader,
			String pageFooter, String name ) throws IOException
	{
		writer.startSheet( cols, pageHeader, pageFooter, name );
	}

	public void startSheet( String sheetName ) throws IOException
	{
		writer.startSheet( sheetName );
	}

	public String defineName( String value )
	{
		return writer.defineName( value );
	}

}
