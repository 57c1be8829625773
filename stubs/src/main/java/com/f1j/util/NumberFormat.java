/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the number-format part of a cell format. */
package com.f1j.util;

public interface NumberFormat
{
	/**
	 * Sets an Excel number-format pattern, e.g. "0.00;-0.00;0.00" or "mm/dd/yy".
	 */
	void setCustomFormat( String pattern ) throws F1NumberFormatException, F1Exception;
}
