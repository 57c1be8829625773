/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the application context of a document. */
package com.f1j.ss;

import java.io.File;

/**
 * Application context a document is created with.
 */
public class ApplicationContext
{
	/**
	 * @return the directory for temporary files (HSSF does not need one)
	 */
	protected File getTempDirectory( )
	{
		return new File( System.getProperty( "java.io.tmpdir" ) );
	}
}
