/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the workbook model. */
package com.f1j.ss;

import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.util.F1Exception;

/**
 * The workbook model; cell calls act on the active sheet.
 */
public interface BookModel
{
	Book getBook( );

	/** Editable format of cells row1,col1..row2,col2 of the active sheet. */
	CellFormat getCellFormat( int row1, int col1, int row2, int col2 ) throws F1Exception;

	/** Drawing layer of the active sheet. */
	DrawingModel getDrawing( ) throws F1Exception;

	void getLock( ) throws F1Exception;

	void releaseLock( );

	/** Palette entry as 0xRRGGBB. */
	int getPaletteRGB( int index ) throws F1Exception;

	void setPaletteRGB( int index, int red, int green, int blue ) throws F1Exception;

	PivotRangeModel getPivotRangeModel( ) throws F1Exception;

	Range getSelectedRange( ) throws F1Exception;

	void setSelection( int row1, int col1, int row2, int col2 ) throws F1Exception;

	void setActiveCell( int row, int col ) throws F1Exception;

	/** Index (0-based) of the active sheet. */
	int getSheet( ) throws F1Exception;

	void setSheet( int index ) throws F1Exception;

	/** Writes a text into a cell of the active sheet. */
	void setText( int row, int col, String text ) throws F1Exception;
}
