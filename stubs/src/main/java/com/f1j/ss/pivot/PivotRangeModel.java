/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the pivot-table model of a workbook. */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * Builds pivot tables and selects their parts; a selection becomes the book's selected range.
 */
public interface PivotRangeModel
{
	/** Which cells of a pivot part are selected. */
	enum PivotSelectionType
	{
		LABEL, DATA, BOTH
	}

	/** Subtotal kinds to select. */
	enum PivotSubtotalType
	{
		DEFAULT
	}

	PivotRangeDef getPivotRangeDef( ) throws F1Exception;

	PivotRange applyPivotRangeDef( PivotRangeDef def ) throws F1Exception;

	void setPivotSelectionEntireTable( PivotRange pivot, PivotSelectionType type ) throws F1Exception;

	void setPivotSelectionField( Field field, PivotSelectionType type ) throws F1Exception;

	void setPivotSelectionFieldSubtotal( Field field, PivotSubtotalType subtotal, PivotSelectionType type )
			throws F1Exception;

	void setPivotSelectionFieldTitles( Field field ) throws F1Exception;

	/** row true: the grand total row at the bottom; false: the grand total column at the right. */
	void setPivotSelectionGrandTotal( PivotRange pivot, boolean row, PivotSelectionType type ) throws F1Exception;

	void setPivotSelectionTopLeft( PivotRange pivot ) throws InvalidArgumentException, F1Exception;
}
