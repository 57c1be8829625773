/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a spreadsheet document. */
package com.f1j.ss;

import java.io.OutputStream;

import com.f1j.util.F1Exception;

/**
 * A document: the file a workbook is saved as.
 */
public interface Document
{
	/** Writes the workbook to the stream in the given file format. */
	void fileSaveAs( OutputStream out, DocumentType type, DocumentSaveCallback callback ) throws F1Exception;

	void getLock( );

	void releaseLock( );

	void release( );
}
