/* Replacement, written for this project, of the com.f1j spreadsheet engine API: file formats. */
package com.f1j.ss;

/**
 * File formats a document can be saved as.
 */
public final class DocumentType
{
	/** Excel 97-2003 binary workbook (.xls, BIFF8). */
	public static final DocumentType EXCEL_97_WORKBOOK = new DocumentType( );

	private DocumentType( )
	{
	}
}
