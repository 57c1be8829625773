/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the document a book is saved through (handed on to Apache POI HSSF). */
package com.f1j.ss;

import java.io.OutputStream;

import com.f1j.util.F1Exception;

/**
 * Document made by DocumentHelper; the Book built on it is the workbook it saves. Locks do nothing:
 * a document is used by one thread.
 */
class BookDocument implements Document
{
	Book book;

	@Override
	public void fileSaveAs( OutputStream out, DocumentType type, DocumentSaveCallback callback ) throws F1Exception
	{
		if ( type != DocumentType.EXCEL_97_WORKBOOK )
		{
			throw new F1Exception( "Unsupported file format" );
		}
		if ( book == null )
		{
			throw new F1Exception( "The document holds no workbook" );
		}
		book.save( out );
	}

	@Override
	public void getLock( )
	{
	}

	@Override
	public void releaseLock( )
	{
	}

	@Override
	public void release( )
	{
	}
}
