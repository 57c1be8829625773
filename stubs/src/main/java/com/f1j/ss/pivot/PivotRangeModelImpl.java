/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the pivot-table model of a JBook (tables laid out into HSSF cells). */
package com.f1j.ss.pivot;

import java.util.Collections;
import java.util.List;

import com.f1j.ss.Range;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

/**
 * Pivot-table model of one JBook. A selection is the label and/or data cells of a part of the
 * table as PivotLayout recorded them; it becomes the book's selected range (one area per block of
 * cells), empty when the table has no such part.
 */
public class PivotRangeModelImpl implements PivotRangeModel
{
	private static final List<int[]> NONE = Collections.emptyList( );

	private final JBook book;

	public PivotRangeModelImpl( JBook book )
	{
		this.book = book;
	}

	/** A definition for a table at the active cell of the active sheet. */
	@Override
	public PivotRangeDef getPivotRangeDef( ) throws F1Exception
	{
		return new PivotRangeDef( book.getSheet( ), book.getActiveRow( ), book.getActiveCol( ) );
	}

	/** The table of the definition, with no fields yet; it is laid out once it is used. */
	@Override
	public PivotRange applyPivotRangeDef( PivotRangeDef def ) throws F1Exception
	{
		return new PivotRange( book, def );
	}

	@Override
	public void setPivotSelectionEntireTable( PivotRange pivot, PivotSelectionType type ) throws F1Exception
	{
		select( pivot, pivot.layout( ).entire, type );
	}

	/** Row or column field: its item cells (LABEL) and the data cells of its items (DATA); data field: its captions and its values. */
	@Override
	public void setPivotSelectionField( Field field, PivotSelectionType type ) throws F1Exception
	{
		select( field.pivot, field.pivot.layout( ).fieldParts.get( field ), type );
	}

	@Override
	public void setPivotSelectionFieldSubtotal( Field field, PivotSubtotalType subtotal, PivotSelectionType type )
			throws F1Exception
	{
		select( field.pivot, field.pivot.layout( ).subtotalParts.get( field ), type );
	}

	@Override
	public void setPivotSelectionFieldTitles( Field field ) throws F1Exception
	{
		int[] title = field.pivot.layout( ).titles.get( field );
		select( field.pivot, title == null ? NONE : Collections.singletonList( title ), NONE );
	}

	@Override
	public void setPivotSelectionGrandTotal( PivotRange pivot, boolean row, PivotSelectionType type )
			throws F1Exception
	{
		PivotLayout layout = pivot.layout( );
		select( pivot, row ? layout.rowGrandTotal : layout.columnGrandTotal, type );
	}

	/** The corner above the row field titles, which only a table with column fields has. */
	@Override
	public void setPivotSelectionTopLeft( PivotRange pivot ) throws InvalidArgumentException, F1Exception
	{
		int[] topLeft = pivot.layout( ).topLeft;
		if ( topLeft == null )
		{
			throw new InvalidArgumentException( "The pivot table has no top left cell" );
		}
		select( pivot, Collections.singletonList( topLeft ), NONE );
	}

	private void select( PivotRange pivot, PivotLayout.Part part, PivotSelectionType type )
	{
		List<int[]> label = part == null || type == PivotSelectionType.DATA ? NONE : part.label;
		List<int[]> data = part == null || type == PivotSelectionType.LABEL ? NONE : part.data;
		select( pivot, label, data );
	}

	private void select( PivotRange pivot, List<int[]> label, List<int[]> data )
	{
		Range range = new Range( book, pivot.sheet );
		for ( int[] area : label )
		{
			range.addArea( area[0], area[1], area[2], area[3] );
		}
		for ( int[] area : data )
		{
			range.addArea( area[0], area[1], area[2], area[3] );
		}
		book.setSelectedRange( range );
	}
}
