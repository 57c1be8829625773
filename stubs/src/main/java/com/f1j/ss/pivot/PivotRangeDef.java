/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the definition of a new pivot table. */
package com.f1j.ss.pivot;

import com.f1j.ss.Sheet;
import com.f1j.util.F1Exception;

/**
 * Source, location and options of a pivot table before PivotRangeModel.applyPivotRangeDef builds it.
 */
public class PivotRangeDef
{
	/** Where the pivot table goes; an existing sheet is the only place. */
	public enum ELocationType
	{
		eExistingSheet
	}

	final DataSourceInfo source = new DataSourceInfo( );
	PivotRangeOptions options = new PivotRangeOptions( );
	int sheet;
	int row;
	int col;

	PivotRangeDef( int sheet, int row, int col )
	{
		this.sheet = sheet;
		this.row = row;
		this.col = col;
	}

	public DataSourceInfo getDataSourceInfo( ) throws F1Exception
	{
		return source;
	}

	public PivotRangeOptions getOptions( ) throws F1Exception
	{
		return options;
	}

	public void setOptions( PivotRangeOptions options ) throws F1Exception
	{
		this.options = options;
	}

	/** Top left cell of the table. */
	public void setLocation( Sheet sheet, int row, int col ) throws F1Exception
	{
		this.sheet = sheet.getSheetNumber( );
		this.row = row;
		this.col = col;
	}

	public void setLocationType( ELocationType type ) throws F1Exception
	{
		// an existing sheet is the only location kind
	}
}
