/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the settings of a row or column pivot field. */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * Subtotal, sort order and "show all items" of a row or column field; Field hands out copies.
 */
public class FieldSettings
{
	/** Item sort orders. */
	public enum EAutoSortOption
	{
		eDataSourceOrder, eAscending, eDescending
	}

	/** Subtotal kinds. */
	public enum ESubtotalType
	{
		eNone, eAutomatic
	}

	ESubtotalType subtotal = ESubtotalType.eAutomatic;
	EAutoSortOption sort = EAutoSortOption.eDataSourceOrder;
	/** Show the field's items under every outer item, also where they have no data. */
	boolean showAllItems;

	FieldSettings( )
	{
	}

	FieldSettings copy( )
	{
		FieldSettings copy = new FieldSettings( );
		copy.subtotal = subtotal;
		copy.sort = sort;
		copy.showAllItems = showAllItems;
		return copy;
	}

	public ESubtotalType getSubtotalType( ) throws F1Exception
	{
		return subtotal;
	}

	public void setSubtotalType( ESubtotalType type )
	{
		subtotal = type;
	}

	public void setAutoSortOption( EAutoSortOption option )
	{
		sort = option;
	}

	public void setShowAllItems( boolean show ) throws F1Exception
	{
		showAllItems = show;
	}
}
