/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the options of a pivot table. */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * Options of a pivot table. A row grand total is the "Grand Total" column at the right (it totals
 * each row); a column grand total is the "Grand Total" row at the bottom.
 */
public class PivotRangeOptions
{
	boolean alwaysDisplayItems = true;
	boolean displayNullString;
	String nullString = "";
	boolean useAutoFormat = true;
	boolean wantColumnGrandTotal = true;
	boolean wantRowGrandTotal = true;

	PivotRangeOptions( )
	{
	}

	/** Lay out the row and column items also while the data area is empty. */
	public void setAlwaysDisplayItems( boolean display ) throws F1Exception
	{
		alwaysDisplayItems = display;
	}

	/** Write the null string into data cells that have no source rows. */
	public void setDisplayNullString( boolean display ) throws F1Exception
	{
		displayNullString = display;
	}

	public void setNullString( String text ) throws F1Exception
	{
		nullString = text;
	}

	/** The laid-out cells have no drill-down. */
	public void setDrillDownEnabled( boolean enabled ) throws F1Exception
	{
	}

	/** Fit the widths of the table's columns to their contents on each layout. */
	public void setUseAutoFormat( boolean auto ) throws F1Exception
	{
		useAutoFormat = auto;
	}

	public void setWantColumnGrandTotal( boolean want ) throws F1Exception
	{
		wantColumnGrandTotal = want;
	}

	public void setWantRowGrandTotal( boolean want ) throws F1Exception
	{
		wantRowGrandTotal = want;
	}

	public boolean wantColumnGrandTotal( ) throws F1Exception
	{
		return wantColumnGrandTotal;
	}

	public boolean wantRowGrandTotal( ) throws F1Exception
	{
		return wantRowGrandTotal;
	}
}
