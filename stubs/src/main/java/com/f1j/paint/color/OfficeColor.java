/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a colour. */
package com.f1j.paint.color;

/**
 * A colour; implementations are java.awt.Color values, compared by RGB.
 */
public interface OfficeColor
{
}
