/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a pivot table, laid out into the cells of its sheet (Apache POI HSSF). */
package com.f1j.ss.pivot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.f1j.ss.Range;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;

/**
 * A pivot table over a list of cells. HSSF cannot store pivot tables, so the table is plain cells:
 * PivotLayout groups and summarizes the list and writes the result at the table's location. Field
 * changes mark the layout stale; the next selection, getBounds, rebuild or refresh lays it out
 * again, reading the list anew.
 */
public class PivotRange
{
	/** Areas of a pivot table. */
	public enum EArea
	{
		row, column, data
	}

	final JBook book;
	final PivotRangeOptions options;
	final DataSourceInfo source;
	final int sheet;
	final int row;
	final int col;
	/** Source fields (one per list column, named by the header row), then date part fields. */
	final List<Field> fields = new ArrayList<Field>( );
	/** The data field: its items are the captions of the data fields. */
	final Field dataField = new Field( this, "Data", -1, null );
	final Area rowArea = new Area( this, EArea.row );
	final Area columnArea = new Area( this, EArea.column );
	final Area dataArea = new Area( this, EArea.data );
	/** Grand total labels that were overwritten in the sheet, by caption key; kept over layouts. */
	private final Map<String, String> captions = new HashMap<String, String>( );
	/** Styles made for item cells that take a source number format, by style index and format. */
	private final Map<String, HSSFCellStyle> formattedStyles = new HashMap<String, HSSFCellStyle>( );
	private PivotLayout layout;
	private boolean stale = true;

	PivotRange( JBook book, PivotRangeDef def )
	{
		this.book = book;
		this.options = def.options;
		this.source = def.source;
		this.sheet = def.sheet;
		this.row = def.row;
		this.col = def.col;
		PivotLayout.Source list = readSource( );
		for ( int c = 0; c <= source.col2 - source.col1; c++ )
		{
			fields.add( new Field( this, list.header[c], c, null ) );
		}
	}

	PivotLayout.Source readSource( )
	{
		return new PivotLayout.Source( book.getWorkbook( ), source );
	}

	void changed( )
	{
		stale = true;
	}

	/** The current layout, laid out again first if fields changed. */
	PivotLayout layout( )
	{
		if ( stale )
		{
			rebuildLayout( );
		}
		return layout;
	}

	public Area getArea( EArea area ) throws F1Exception
	{
		return area == EArea.row ? rowArea : area == EArea.column ? columnArea : dataArea;
	}

	/** Cells the table occupies (one area). */
	public Range getBounds( )
	{
		PivotLayout current = layout( );
		Range range = new Range( book, sheet );
		range.addArea( current.row1, current.col1, current.row2, current.col2 );
		return range;
	}

	/** The source or date part field of that name, null if none. */
	public Field getField( String name ) throws F1Exception
	{
		for ( Field field : fields )
		{
			if ( field.name.equals( name ) )
			{
				return field;
			}
		}
		return null;
	}

	public void rebuild( ) throws F1Exception
	{
		rebuildLayout( );
	}

	/** Reads the list again and lays the table out again. */
	public void refresh( ) throws F1Exception
	{
		rebuildLayout( );
	}

	/** True when every value of the field's column is a number (a date) or empty. */
	boolean canGroup( Field field )
	{
		if ( field.source != null || field.column < 0 || field.datePart != null )
		{
			return false;
		}
		PivotLayout.Source list = readSource( );
		for ( Object[] values : list.values )
		{
			if ( values[field.column] != null && !( values[field.column] instanceof Double ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Groups a date field by the enabled date parts: the field itself becomes the finest part, and
	 * a new field for each coarser part ("Years", "Quarters", ...) goes, coarsest first, to the
	 * front of the field's area.
	 */
	void group( Field field, FieldGroupDef def )
	{
		List<FieldGroupDef.EDateType> parts = new ArrayList<FieldGroupDef.EDateType>( def.enabled );
		if ( parts.isEmpty( ) )
		{
			field.datePart = null;
			changed( );
			return;
		}
		field.datePart = parts.get( parts.size( ) - 1 );
		for ( int i = 0; i < parts.size( ) - 1; i++ )
		{
			FieldGroupDef.EDateType type = parts.get( i );
			Field part = new Field( this, type.name( ).substring( 1 ), field.column, null );
			part.datePart = type;
			fields.add( part );
			if ( field.orientation == EArea.row || field.orientation == EArea.column )
			{
				part.orientation = field.orientation;
				( field.orientation == EArea.row ? rowArea : columnArea ).fields.add( i, part );
			}
		}
		changed( );
	}

	/**
	 * Lays the table out again: keeps overwritten grand total labels, removes the cells of the old
	 * layout that the new one does not cover, empties the new area's cells (keeping their formats,
	 * so styles set through selections stay when the fields did not change) and writes the table.
	 */
	private void rebuildLayout( )
	{
		HSSFSheet cells = book.getWorkbook( ).getSheetAt( sheet );
		PivotLayout next = new PivotLayout( this, readSource( ) );
		if ( layout != null )
		{
			for ( Map.Entry<String, int[]> caption : layout.captionCells.entrySet( ) )
			{
				HSSFCell cell = cell( cells, caption.getValue( )[0], caption.getValue( )[1], false );
				if ( cell != null && cell.getCellType( ) == Cell.CELL_TYPE_STRING
						&& !cell.getStringCellValue( ).equals( layout.captionTexts.get( caption.getKey( ) ) ) )
				{
					captions.put( caption.getKey( ), cell.getStringCellValue( ) );
				}
			}
			for ( int r = layout.row1; r <= layout.row2; r++ )
			{
				for ( int c = layout.col1; c <= layout.col2; c++ )
				{
					HSSFCell cell = cell( cells, r, c, false );
					if ( cell != null && ( r < next.row1 || r > next.row2 || c < next.col1 || c > next.col2 ) )
					{
						cell.getRow( ).removeCell( cell );
					}
				}
			}
		}
		for ( int r = next.row1; r <= next.row2; r++ )
		{
			for ( int c = next.col1; c <= next.col2; c++ )
			{
				HSSFCell cell = cell( cells, r, c, false );
				if ( cell != null )
				{
					cell.setCellType( Cell.CELL_TYPE_BLANK );
				}
			}
		}
		next.write( cells, captions );
		if ( options.useAutoFormat )
		{
			for ( int c = next.col1; c <= next.col2; c++ )
			{
				cells.autoSizeColumn( c );
			}
		}
		layout = next;
		stale = false;
	}

	/** The style with the number format instead of its own (the style's other properties kept). */
	HSSFCellStyle formatted( HSSFCellStyle style, String format )
	{
		String key = style.getIndex( ) + " " + format;
		HSSFCellStyle formatted = formattedStyles.get( key );
		if ( formatted == null )
		{
			HSSFWorkbook workbook = book.getWorkbook( );
			formatted = workbook.createCellStyle( );
			formatted.cloneStyleFrom( style );
			formatted.setDataFormat( workbook.createDataFormat( ).getFormat( format ) );
			formattedStyles.put( key, formatted );
		}
		return formatted;
	}

	static HSSFCell cell( HSSFSheet sheet, int r, int c, boolean create )
	{
		HSSFRow row = sheet.getRow( r );
		if ( row == null && create )
		{
			row = sheet.createRow( r );
		}
		HSSFCell cell = row == null ? null : row.getCell( c );
		if ( cell == null && row != null && create )
		{
			cell = row.createCell( c );
		}
		return cell;
	}
}
