/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the workbook window view. */
package com.f1j.ss;

import com.f1j.util.F1Exception;

public interface BookView
{
	/** Window position and size; HSSF has no public counterpart, so it is only kept. */
	void setWindowRectangle( int x, int y, int width, int height ) throws F1Exception;
}
