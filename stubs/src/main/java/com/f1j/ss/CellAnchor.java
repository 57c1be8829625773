/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a shape anchor on cells (handed on to Apache POI HSSF). */
package com.f1j.ss;

/**
 * Anchor of a shape from the top-left corner of cell col1,row1 to the top-left corner of cell
 * col2,row2 (0-based).
 */
class CellAnchor implements ShapeAnchor
{
	final int col1;
	final int row1;
	final int col2;
	final int row2;
	/** HSSF anchor type: 0 move and size with the cells (default), 2 move only, 3 neither. */
	int placement;

	CellAnchor( int col1, int row1, int col2, int row2 )
	{
		this.col1 = col1;
		this.row1 = row1;
		this.col2 = col2;
		this.row2 = row2;
	}

	@Override
	public void setPlacementStyle( short style )
	{
		placement = style;
	}
}
