/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the alignment part of a cell format (handed on to Apache POI HSSF). */
package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Alignment part of a cell format.
 */
public interface AlignFormat extends com.f1j.paint.AlignFormat
{
	/** Reading orders, as in the BIFF cell format record. */
	short eReadingOrderLeftToRight = 1;
	short eReadingOrderRightToLeft = 2;

	void setHorizontalAlignment( com.f1j.paint.AlignFormat.EHorizontal alignment );

	void setVerticalAlignment( com.f1j.paint.AlignFormat.EVertical alignment );

	void setWordWrap( boolean wrap );

	/** Indent level. */
	void setIndent( int indent );

	/** Reading order; kept in the format, the HSSF 3.9 usermodel cannot write it. */
	void setReadingOrder( short order );

	/** Merges each formatted block into one cell. */
	void setMergeCells( boolean merge ) throws F1Exception;
}
