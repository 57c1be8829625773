/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a pivot field. */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * A field of a pivot table: a column of the source list, a date part of a grouped column, a data
 * (summary) field over a column, or the data field, whose items are the data fields' captions.
 */
public class Field
{
	final PivotRange pivot;
	String name;
	/** Column of the source list (0 = its first), -1 for the data field. */
	final int column;
	/** The part of the date the items are, or null when the items are the column's values. */
	FieldGroupDef.EDateType datePart;
	/** For a data field: the field it summarizes. */
	final Field source;
	BaseFieldSettings.EFunctionType function = BaseFieldSettings.EFunctionType.eSum;
	PivotRange.EArea orientation;
	FieldSettings settings = new FieldSettings( );

	Field( PivotRange pivot, String name, int column, Field source )
	{
		this.pivot = pivot;
		this.name = name;
		this.column = column;
		this.source = source;
	}

	/** The caption a data field shows: its name, else "Sum of <field>". */
	String caption( )
	{
		if ( name != null )
		{
			return name;
		}
		String text = function == BaseFieldSettings.EFunctionType.eAverage ? "Average"
				: function.name( ).substring( 1 );
		return text + " of " + source.name;
	}

	/** Groups the field by the definition's date parts (see PivotRange.group). */
	public void applyFieldGroupDef( FieldGroupDef def ) throws F1Exception
	{
		pivot.group( this, def );
	}

	/** A new grouping definition, or null when the field is not a column holding only dates (numbers). */
	public FieldGroupDef createFieldGroupDef( ) throws F1Exception
	{
		return pivot.canGroup( this ) ? new FieldGroupDef( ) : null;
	}

	public FieldSettings getFieldSettings( ) throws F1Exception
	{
		return settings.copy( );
	}

	public void setFieldSettings( FieldSettings settings ) throws F1Exception
	{
		this.settings = settings.copy( );
		pivot.changed( );
	}

	public SummaryFieldSettings getSummaryFieldSettings( ) throws F1Exception
	{
		return new SummaryFieldSettings( function, name );
	}

	public void setSummaryFieldSettings( SummaryFieldSettings settings ) throws F1Exception
	{
		function = settings.function;
		name = settings.name;
		pivot.changed( );
	}

	public String getName( ) throws F1Exception
	{
		return source != null ? caption( ) : name;
	}

	public void setName( String name ) throws F1Exception
	{
		this.name = name;
		pivot.changed( );
	}

	/** The area the field is in, null when it is in none. */
	public PivotRange.EArea getOrientation( ) throws F1Exception
	{
		return orientation;
	}

	public boolean isDataField( ) throws F1Exception
	{
		return this == pivot.dataField;
	}

	public boolean isSummary( ) throws F1Exception
	{
		return source != null;
	}
}
