/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the locale group a document is created for. */
package com.f1j.util;

import java.util.Locale;

/**
 * The locale a document is created for (kept; cell work does not depend on it).
 */
public class Group
{
	private final Locale locale;

	public Group( Locale locale )
	{
		this.locale = locale;
	}
}
