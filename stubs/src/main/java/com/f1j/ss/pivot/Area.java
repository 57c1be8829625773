/* Replacement, written for this project, of the com.f1j spreadsheet engine API: an area (rows, columns, data) of a pivot table. */
package com.f1j.ss.pivot;

import java.util.ArrayList;
import java.util.List;

import com.f1j.util.F1Exception;

/**
 * The fields of one area of a pivot table, outermost first.
 */
public class Area
{
	private final PivotRange pivot;
	private final PivotRange.EArea kind;
	final List<Field> fields = new ArrayList<Field>( );

	Area( PivotRange pivot, PivotRange.EArea kind )
	{
		this.pivot = pivot;
		this.kind = kind;
	}

	/**
	 * Row or column area: moves the field to the end of this area, out of the area it was in.
	 * Data area: adds a new data field (Sum) over the field; with the second data field the data
	 * field joins the column area.
	 */
	public void addField( Field field ) throws F1Exception
	{
		if ( kind == PivotRange.EArea.data )
		{
			Field summary = new Field( pivot, null, field.column, field );
			summary.orientation = kind;
			fields.add( summary );
			if ( fields.size( ) == 2 && pivot.dataField.orientation == null )
			{
				pivot.getArea( PivotRange.EArea.column ).addField( pivot.dataField );
			}
		}
		else
		{
			if ( field.orientation != null )
			{
				pivot.getArea( field.orientation ).fields.remove( field );
			}
			fields.add( field );
			field.orientation = kind;
		}
		pivot.changed( );
	}

	public Field getField( int index ) throws F1Exception
	{
		return fields.get( index );
	}

	public int getFieldCount( ) throws F1Exception
	{
		return fields.size( );
	}
}
