/* Replacement, written for this project, of the com.f1j spreadsheet engine API: creates documents. */
package com.f1j.ss;

import com.f1j.util.Group;

public class DocumentHelper
{
	private DocumentHelper( )
	{
	}

	/**
	 * Creates a document; HSSF needs neither the locale group nor the context's temp directory.
	 */
	public static Document create( Group group, ApplicationContext context )
	{
		return new BookDocument( );
	}
}
