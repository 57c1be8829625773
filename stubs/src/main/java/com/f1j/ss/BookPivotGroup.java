/* Replacement, written for this project, of the com.f1j spreadsheet engine API: book-wide pivot-table settings. */
package com.f1j.ss;

public interface BookPivotGroup
{
	void setEnablePivotSizeValidation( boolean enable );
}
