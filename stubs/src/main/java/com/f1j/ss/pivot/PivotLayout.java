/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the cell layout of a pivot table (groups and summarizes the source list into Apache POI HSSF cells). */
package com.f1j.ss.pivot;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.ErrorConstants;

/**
 * One layout of a pivot table, in the conventional tabular form:
 *
 * <pre>
 *  [caption]        [col field 1] [col field 2]
 *                   [East        ]              [East Total] [West ...]  [Grand Total]
 *  [row f1] [row f2][Q1          ] [Q2         ]
 *  [A     ] [2004  ] data ...
 *           [2005  ]
 *  [A Total]
 *  [Grand Total]
 * </pre>
 *
 * With column fields, the first row holds the caption of the only data field at the top left and
 * the column field titles; then one row of items per column field; the row field titles share the
 * last of these rows. Without column fields, one header row holds the row field titles and the data
 * caption. Row items run down one column per row field, each written on the first line of its
 * group. A field gets subtotal lines (automatic subtotals) when a non-data field follows it in its
 * area; the data field (two or more data fields) is a level of its area whose items are the data
 * captions. The "Grand Total" column (row grand total) and row (column grand total) come last when
 * the axis has a non-data field. The constructor computes the lines and bounds; write puts the cells
 * and records, per part, the label and data cells that the selections of PivotRangeModelImpl use.
 */
final class PivotLayout
{
	private static final int ITEM = 0;
	private static final int SUBTOTAL = 1;
	private static final int GRAND = 2;

	/** Marks a result that is the #DIV/0! error. */
	private static final Object DIV0 = new Object( );

	/** The source list: field names and data values, read from the HSSF sheet. */
	static final class Source
	{
		final String[] header;
		/** [row][column] Double, String, Boolean or null. */
		final Object[][] values;
		final HSSFCell[][] cells;
		final HSSFFormulaEvaluator evaluator;
		final DataFormatter formatter = new DataFormatter( );

		Source( HSSFWorkbook workbook, DataSourceInfo list )
		{
			HSSFSheet sheet = workbook.getSheetAt( list.sheet );
			evaluator = new HSSFFormulaEvaluator( workbook );
			int columns = list.col2 - list.col1 + 1;
			header = new String[columns];
			for ( int c = 0; c < columns; c++ )
			{
				HSSFCell cell = PivotRange.cell( sheet, list.row1, list.col1 + c, false );
				header[c] = cell == null ? "" : formatter.formatCellValue( cell, evaluator );
			}
			values = new Object[list.row2 - list.row1][columns];
			cells = new HSSFCell[values.length][columns];
			for ( int r = 0; r < values.length; r++ )
			{
				for ( int c = 0; c < columns; c++ )
				{
					cells[r][c] = PivotRange.cell( sheet, list.row1 + 1 + r, list.col1 + c, false );
					values[r][c] = value( cells[r][c] );
				}
			}
		}

		private Object value( HSSFCell cell )
		{
			if ( cell == null )
			{
				return null;
			}
			int type = cell.getCellType( );
			if ( type == Cell.CELL_TYPE_FORMULA )
			{
				try
				{
					CellValue value = evaluator.evaluate( cell );
					type = value.getCellType( );
					return type == Cell.CELL_TYPE_NUMERIC ? (Object) value.getNumberValue( )
							: type == Cell.CELL_TYPE_STRING ? value.getStringValue( )
									: type == Cell.CELL_TYPE_BOOLEAN ? (Object) value.getBooleanValue( ) : null;
				}
				catch ( RuntimeException e )
				{
					// a function the evaluator lacks: the value the cell holds
					type = cell.getCachedFormulaResultType( );
				}
			}
			return type == Cell.CELL_TYPE_NUMERIC ? (Object) cell.getNumericCellValue( )
					: type == Cell.CELL_TYPE_STRING ? cell.getStringCellValue( )
							: type == Cell.CELL_TYPE_BOOLEAN ? (Object) cell.getBooleanCellValue( ) : null;
		}
	}

	/** The items of one field: the item of each source row, and the rows of each item in source order. */
	private final class Items
	{
		final Field field;
		final Map<Object, BitSet> rows = new LinkedHashMap<Object, BitSet>( );

		Items( Field field )
		{
			this.field = field;
			for ( int r = 0; r < source.values.length; r++ )
			{
				Object key = key( field, source.values[r][field.column] );
				BitSet bits = rows.get( key );
				if ( bits == null )
				{
					rows.put( key, bits = new BitSet( ) );
				}
				bits.set( r );
			}
		}

		/** The items that have rows among these (all items if the field shows all), in the field's order. */
		List<Object> sorted( BitSet among )
		{
			List<Object> keys = new ArrayList<Object>( );
			for ( Map.Entry<Object, BitSet> item : rows.entrySet( ) )
			{
				if ( field.settings.showAllItems || item.getValue( ).intersects( among ) )
				{
					keys.add( item.getKey( ) );
				}
			}
			FieldSettings.EAutoSortOption sort = field.settings.sort;
			// date parts come in date order, their source order
			if ( sort == FieldSettings.EAutoSortOption.eAscending || field.datePart != null
					&& sort == FieldSettings.EAutoSortOption.eDataSourceOrder )
			{
				Collections.sort( keys, ORDER );
			}
			else if ( sort == FieldSettings.EAutoSortOption.eDescending )
			{
				Collections.sort( keys, Collections.reverseOrder( ORDER ) );
				// empty items stay last
				if ( keys.remove( null ) )
				{
					keys.add( null );
				}
			}
			return keys;
		}

		/** The source cell of the item's first row (null for date parts). */
		HSSFCell cell( Object key )
		{
			return field.datePart != null ? null : source.cells[rows.get( key ).nextSetBit( 0 )][field.column];
		}

		/** The item as the text of a subtotal label. */
		String text( Object key )
		{
			if ( key == null )
			{
				return "(blank)";
			}
			if ( field.datePart != null )
			{
				return String.valueOf( ( (Double) key ).intValue( ) );
			}
			return source.formatter.formatCellValue( cell( key ), source.evaluator );
		}
	}

	/** Numbers, then texts, then booleans, then empty items. */
	private static final Comparator<Object> ORDER = new Comparator<Object>( )
	{
		public int compare( Object a, Object b )
		{
			int rank = rank( a ) - rank( b );
			if ( rank != 0 )
			{
				return rank;
			}
			if ( a instanceof Double )
			{
				return ( (Double) a ).compareTo( (Double) b );
			}
			if ( a instanceof String )
			{
				return ( (String) a ).compareToIgnoreCase( (String) b );
			}
			return a instanceof Boolean ? ( (Boolean) a ).compareTo( (Boolean) b ) : 0;
		}

		private int rank( Object o )
		{
			return o instanceof Double ? 0 : o instanceof String ? 1 : o instanceof Boolean ? 2 : 3;
		}
	};

	/** A row (row axis) or column (column axis) of the body. */
	private static final class Line
	{
		final int kind;
		/** For a subtotal: the level (index in the area) of the field it totals. */
		final int level;
		/** The data field (index in the data area) the line shows, -1 when the data field is not in the axis. */
		final int data;
		final BitSet rows;
		/** Text of a subtotal or grand total label. */
		final String label;

		Line( int kind, int level, int data, BitSet rows, String label )
		{
			this.kind = kind;
			this.level = level;
			this.data = data;
			this.rows = rows;
			this.label = label;
		}
	}

	/** An item label: an item of a field, or the caption of a data field, over the lines first to last. */
	private static final class Label
	{
		final int level;
		final Field field;
		final int first;
		final int last;
		final Object item;

		Label( int level, Field field, int first, int last, Object item )
		{
			this.level = level;
			this.field = field;
			this.first = first;
			this.last = last;
			this.item = item;
		}
	}

	/** The label cells and data cells of a part, as rectangles {row1, col1, row2, col2}. */
	static final class Part
	{
		final List<int[]> label = new ArrayList<int[]>( );
		final List<int[]> data = new ArrayList<int[]>( );
	}

	private final PivotRange pivot;
	private final Source source;
	private final List<Field> rowLevels;
	private final List<Field> columnLevels;
	private final List<Field> dataFields;
	private final Map<Field, Items> items = new HashMap<Field, Items>( );
	private final List<Line> rowLines = new ArrayList<Line>( );
	private final List<Line> columnLines = new ArrayList<Line>( );
	private final List<Label> rowLabels = new ArrayList<Label>( );
	private final List<Label> columnLabels = new ArrayList<Label>( );
	private final int headerRows;
	private final int labelColumns;
	/** The cells the table occupies. */
	final int row1;
	final int col1;
	final int row2;
	final int col2;

	/** Parts, filled by write. */
	final Part entire = new Part( );
	final Map<Field, Part> fieldParts = new HashMap<Field, Part>( );
	final Map<Field, Part> subtotalParts = new HashMap<Field, Part>( );
	final Map<Field, int[]> titles = new HashMap<Field, int[]>( );
	/** Grand total row at the bottom (true) and column at the right (false). */
	final Part rowGrandTotal = new Part( );
	final Part columnGrandTotal = new Part( );
	/** The corner above the row field titles; null without column fields. */
	int[] topLeft;
	/** Cell ({row, col}) and text of each grand total label, by caption key. */
	final Map<String, int[]> captionCells = new HashMap<String, int[]>( );
	final Map<String, String> captionTexts = new HashMap<String, String>( );

	PivotLayout( PivotRange pivot, Source source )
	{
		this.pivot = pivot;
		this.source = source;
		rowLevels = new ArrayList<Field>( pivot.rowArea.fields );
		columnLevels = new ArrayList<Field>( pivot.columnArea.fields );
		dataFields = new ArrayList<Field>( pivot.dataArea.fields );
		boolean items = pivot.options.alwaysDisplayItems || !dataFields.isEmpty( );
		BitSet all = new BitSet( );
		all.set( 0, source.values.length );
		lines( items ? rowLevels : new ArrayList<Field>( ), all, pivot.options.wantColumnGrandTotal, "row",
				rowLines, rowLabels );
		lines( items ? columnLevels : new ArrayList<Field>( ), all, pivot.options.wantRowGrandTotal, "column",
				columnLines, columnLabels );
		headerRows = columnLevels.isEmpty( ) ? 1 : columnLevels.size( ) + 1;
		labelColumns = Math.max( 1, rowLevels.size( ) );
		row1 = pivot.row;
		col1 = pivot.col;
		row2 = row1 + headerRows + rowLines.size( ) - 1;
		col2 = col1 + labelColumns + columnLines.size( ) - 1;
	}

	private Items items( Field field )
	{
		Items fieldItems = items.get( field );
		if ( fieldItems == null )
		{
			items.put( field, fieldItems = new Items( field ) );
		}
		return fieldItems;
	}

	/** The item of a source value: the value, or its date part (null when it is not a date). */
	private static Object key( Field field, Object value )
	{
		if ( field.datePart == null )
		{
			return value;
		}
		if ( !( value instanceof Double ) )
		{
			return null;
		}
		Calendar date = Calendar.getInstance( );
		date.setTime( DateUtil.getJavaDate( (Double) value ) );
		switch ( field.datePart )
		{
			case eYears :
				return (double) date.get( Calendar.YEAR );
			case eQuarters :
				return (double) ( date.get( Calendar.MONTH ) / 3 + 1 );
			case eMonths :
				return (double) ( date.get( Calendar.MONTH ) + 1 );
			case eDays :
				return (double) date.get( Calendar.DAY_OF_MONTH );
			case eHours :
				return (double) date.get( Calendar.HOUR_OF_DAY );
			case eMinutes :
				return (double) date.get( Calendar.MINUTE );
			default :
				return (double) date.get( Calendar.SECOND );
		}
	}

	/** The lines of one axis, its grand total lines last. */
	private void lines( List<Field> levels, BitSet all, boolean grandTotal, String axis, List<Line> lines,
			List<Label> labels )
	{
		walk( levels, 0, all, -1, lines, labels );
		if ( grandTotal && hasFieldAfter( levels, -1 ) )
		{
			if ( levels.contains( pivot.dataField ) )
			{
				for ( int d = 0; d < dataFields.size( ); d++ )
				{
					lines.add( new Line( GRAND, -1, d, all, axis + d ) );
				}
			}
			else
			{
				lines.add( new Line( GRAND, -1, -1, all, axis ) );
			}
		}
	}

	private void walk( List<Field> levels, int level, BitSet rows, int data, List<Line> lines, List<Label> labels )
	{
		if ( level == levels.size( ) )
		{
			lines.add( new Line( ITEM, -1, data, rows, null ) );
			return;
		}
		Field field = levels.get( level );
		if ( field == pivot.dataField )
		{
			for ( int d = 0; d < dataFields.size( ); d++ )
			{
				int first = lines.size( );
				walk( levels, level + 1, rows, d, lines, labels );
				labels.add( new Label( level, dataFields.get( d ), first, lines.size( ) - 1, null ) );
			}
			return;
		}
		Items fieldItems = items( field );
		boolean subtotal = field.settings.subtotal == FieldSettings.ESubtotalType.eAutomatic
				&& hasFieldAfter( levels, level );
		for ( Object key : fieldItems.sorted( rows ) )
		{
			BitSet sub = (BitSet) rows.clone( );
			sub.and( fieldItems.rows.get( key ) );
			int first = lines.size( );
			walk( levels, level + 1, sub, data, lines, labels );
			labels.add( new Label( level, field, first, lines.size( ) - 1, key ) );
			if ( subtotal )
			{
				String text = fieldItems.text( key );
				if ( data < 0 && levels.contains( pivot.dataField ) )
				{
					// the data field is further in: one subtotal per data field
					for ( int d = 0; d < dataFields.size( ); d++ )
					{
						lines.add( new Line( SUBTOTAL, level, d, sub, text + " " + dataFields.get( d ).caption( ) ) );
					}
				}
				else
				{
					lines.add( new Line( SUBTOTAL, level, data, sub, text + " Total" ) );
				}
			}
		}
	}

	/** True when a field other than the data field follows the level. */
	private boolean hasFieldAfter( List<Field> levels, int level )
	{
		for ( int i = level + 1; i < levels.size( ); i++ )
		{
			if ( levels.get( i ) != pivot.dataField )
			{
				return true;
			}
		}
		return false;
	}

	/** Writes the table into the sheet (whose cells in the bounds are empty) and records the parts. */
	void write( HSSFSheet sheet, Map<String, String> captions )
	{
		int bodyRow = row1 + headerRows;
		int dataCol = col1 + labelColumns;
		entire.label.add( new int[] {row1, col1, bodyRow - 1, col2} );
		entire.label.add( new int[] {bodyRow, col1, row2, dataCol - 1} );
		entire.data.add( new int[] {bodyRow, dataCol, row2, col2} );

		// captions and titles
		boolean oneData = dataFields.size( ) == 1;
		if ( !columnLevels.isEmpty( ) )
		{
			topLeft = new int[] {row1, col1, bodyRow - 2, dataCol - 1};
			if ( oneData )
			{
				text( sheet, row1, col1, dataFields.get( 0 ).caption( ) );
				part( fieldParts, dataFields.get( 0 ) ).label.add( new int[] {row1, col1, row1, col1} );
			}
			for ( int k = 0; k < columnLevels.size( ); k++ )
			{
				title( sheet, columnLevels.get( k ), row1, dataCol + k );
			}
		}
		else if ( oneData )
		{
			text( sheet, row1, dataCol, dataFields.get( 0 ).caption( ) );
			part( fieldParts, dataFields.get( 0 ) ).label.add( new int[] {row1, dataCol, row1, dataCol} );
		}
		else if ( rowLevels.contains( pivot.dataField ) )
		{
			text( sheet, row1, dataCol, "Total" );
		}
		for ( int i = 0; i < rowLevels.size( ); i++ )
		{
			title( sheet, rowLevels.get( i ), bodyRow - 1, col1 + i );
		}

		// items
		for ( Label label : rowLabels )
		{
			int r = bodyRow + label.first;
			int last = bodyRow + label.last;
			int c = col1 + label.level;
			item( sheet, r, c, label );
			Part part = part( fieldParts, label.field );
			part.label.add( new int[] {r, c, last, c} );
			if ( label.field.source == null )
			{
				part.data.add( new int[] {r, dataCol, last, col2} );
			}
		}
		for ( Label label : columnLabels )
		{
			int r = row1 + 1 + label.level;
			int c = dataCol + label.first;
			int last = dataCol + label.last;
			item( sheet, r, c, label );
			Part part = part( fieldParts, label.field );
			part.label.add( new int[] {r, c, r, last} );
			if ( label.field.source == null )
			{
				part.data.add( new int[] {bodyRow, c, row2, last} );
			}
		}
		if ( oneData && !rowLevels.contains( pivot.dataField ) && !columnLevels.contains( pivot.dataField ) )
		{
			part( fieldParts, dataFields.get( 0 ) ).data.add( new int[] {bodyRow, dataCol, row2, col2} );
		}

		// totals
		for ( int i = 0; i < rowLines.size( ); i++ )
		{
			Line line = rowLines.get( i );
			int r = bodyRow + i;
			int[] data = {r, dataCol, r, col2};
			if ( line.data >= 0 )
			{
				part( fieldParts, dataFields.get( line.data ) ).data.add( data );
			}
			if ( line.kind == SUBTOTAL )
			{
				text( sheet, r, col1 + line.level, line.label );
				Part part = part( subtotalParts, rowLevels.get( line.level ) );
				part.label.add( new int[] {r, col1 + line.level, r, dataCol - 1} );
				part.data.add( data );
			}
			else if ( line.kind == GRAND )
			{
				grandTotal( sheet, r, col1, line, captions );
				rowGrandTotal.label.add( new int[] {r, col1, r, dataCol - 1} );
				rowGrandTotal.data.add( data );
			}
		}
		for ( int j = 0; j < columnLines.size( ); j++ )
		{
			Line line = columnLines.get( j );
			int c = dataCol + j;
			int[] data = {bodyRow, c, row2, c};
			if ( line.data >= 0 )
			{
				part( fieldParts, dataFields.get( line.data ) ).data.add( data );
			}
			if ( line.kind == SUBTOTAL )
			{
				text( sheet, row1 + 1 + line.level, c, line.label );
				Part part = part( subtotalParts, columnLevels.get( line.level ) );
				part.label.add( new int[] {row1 + 1 + line.level, c, bodyRow - 1, c} );
				part.data.add( data );
			}
			else if ( line.kind == GRAND )
			{
				grandTotal( sheet, row1 + 1, c, line, captions );
				columnGrandTotal.label.add( new int[] {row1 + 1, c, bodyRow - 1, c} );
				columnGrandTotal.data.add( data );
			}
		}

		// values
		for ( int i = 0; i < rowLines.size( ); i++ )
		{
			Line rowLine = rowLines.get( i );
			for ( int j = 0; j < columnLines.size( ); j++ )
			{
				Line columnLine = columnLines.get( j );
				int d = rowLine.data >= 0 ? rowLine.data : columnLine.data >= 0 ? columnLine.data : oneData ? 0 : -1;
				if ( d >= 0 )
				{
					BitSet rows = (BitSet) rowLine.rows.clone( );
					rows.and( columnLine.rows );
					value( sheet, bodyRow + i, dataCol + j, summarize( dataFields.get( d ), rows ) );
				}
			}
		}
	}

	private static Part part( Map<Field, Part> parts, Field field )
	{
		Part part = parts.get( field );
		if ( part == null )
		{
			parts.put( field, part = new Part( ) );
		}
		return part;
	}

	private void title( HSSFSheet sheet, Field field, int r, int c )
	{
		text( sheet, r, c, field.name );
		titles.put( field, new int[] {r, c, r, c} );
	}

	private void grandTotal( HSSFSheet sheet, int r, int c, Line line, Map<String, String> captions )
	{
		String text = captions.get( line.label );
		if ( text == null )
		{
			text = line.data < 0 ? "Grand Total" : "Total " + dataFields.get( line.data ).caption( );
		}
		text( sheet, r, c, text );
		captionCells.put( line.label, new int[] {r, c} );
		captionTexts.put( line.label, text );
	}

	private static void text( HSSFSheet sheet, int r, int c, String text )
	{
		PivotRange.cell( sheet, r, c, true ).setCellValue( text );
	}

	/** Writes an item as the source holds it (a number keeps the source's number format), or a data caption. */
	private void item( HSSFSheet sheet, int r, int c, Label label )
	{
		if ( label.field.source != null )
		{
			text( sheet, r, c, label.field.caption( ) );
			return;
		}
		Object key = label.item;
		HSSFCell cell = PivotRange.cell( sheet, r, c, true );
		if ( key instanceof Double )
		{
			cell.setCellValue( (Double) key );
			HSSFCell from = items( label.field ).cell( key );
			if ( from != null && from.getCellStyle( ).getDataFormat( ) != 0 && cell.getCellStyle( ).getDataFormat( ) == 0 )
			{
				cell.setCellStyle( pivot.formatted( cell.getCellStyle( ), from.getCellStyle( ).getDataFormatString( ) ) );
			}
		}
		else if ( key instanceof Boolean )
		{
			cell.setCellValue( (Boolean) key );
		}
		else
		{
			cell.setCellValue( key == null ? "(blank)" : (String) key );
		}
	}

	private void value( HSSFSheet sheet, int r, int c, Object value )
	{
		if ( value == null )
		{
			if ( pivot.options.displayNullString )
			{
				text( sheet, r, c, pivot.options.nullString );
			}
		}
		else if ( value == DIV0 )
		{
			PivotRange.cell( sheet, r, c, true ).setCellErrorValue( (byte) ErrorConstants.ERROR_DIV_0 );
		}
		else
		{
			PivotRange.cell( sheet, r, c, true ).setCellValue( (Double) value );
		}
	}

	/**
	 * The data field's function over the rows: a Double, DIV0, or null (an empty cell) when none of
	 * the rows has a value in the field's column.
	 */
	private Object summarize( Field data, BitSet rows )
	{
		int count = 0;
		List<Double> numbers = new ArrayList<Double>( );
		double sum = 0;
		for ( int r = rows.nextSetBit( 0 ); r >= 0; r = rows.nextSetBit( r + 1 ) )
		{
			Object value = source.values[r][data.column];
			if ( value != null )
			{
				count++;
			}
			if ( value instanceof Double )
			{
				numbers.add( (Double) value );
				sum += (Double) value;
			}
		}
		if ( count == 0 )
		{
			return null;
		}
		int n = numbers.size( );
		switch ( data.function )
		{
			case eCount :
				return (double) count;
			case eAverage :
				return n == 0 ? DIV0 : (Object) ( sum / n );
			case eMax :
				return n == 0 ? 0d : Collections.max( numbers );
			case eMin :
				return n == 0 ? 0d : Collections.min( numbers );
			case eStdDev :
			case eVar :
				if ( n < 2 )
				{
					return DIV0;
				}
				double squares = 0;
				for ( double number : numbers )
				{
					squares += ( number - sum / n ) * ( number - sum / n );
				}
				double variance = squares / ( n - 1 );
				return data.function == BaseFieldSettings.EFunctionType.eVar ? variance : Math.sqrt( variance );
			default :
				return sum;
		}
	}
}
