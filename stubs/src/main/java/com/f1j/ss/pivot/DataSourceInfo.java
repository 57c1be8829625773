/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the data source of a pivot table (a list of cells). */
package com.f1j.ss.pivot;

import com.f1j.ss.Range;
import com.f1j.util.F1Exception;

/**
 * The source list of a pivot table: a header row with the field names, then the data rows.
 */
public class DataSourceInfo
{
	/** Source kinds; a cell list is the only one. */
	public enum EType
	{
		eList
	}

	int sheet;
	int row1;
	int col1;
	int row2;
	int col2;

	DataSourceInfo( )
	{
	}

	public void setType( EType type ) throws F1Exception
	{
		// a list is the only source kind
	}

	/** The list's cells, header row included; its first sheet holds them. */
	public void setList( Range list ) throws F1Exception
	{
		sheet = list.getSheet( 0 ).getSheetNumber( );
		row1 = list.getRow1( );
		col1 = list.getCol1( );
		row2 = list.getRow2( );
		col2 = list.getCol2( );
	}
}
