/*
 * Holds the per-crosstab state attached to a cube: a pivot table handler built once from the
 * crosstab's table content, and a multiple-sheets flag that starts false.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.util.PivotTableHandler;

import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.ITableContent;

public class CrossTabInfo extends ExtendedItemInfo
{

	private PivotTableHandler pivotTableHandler;

	private boolean isMultipleSheet = false;

	public CrossTabInfo( IContent table )
	{
		super( table );
		// The content must be an ITableContent or this cast fails.
		pivotTableHandler = new PivotTableHandler( (ITableContent) table );
	}

	public PivotTableHandler getPivotTableHandler( )
	{
		return pivotTableHandler;
	}

	public void setIsMultipleSheets( boolean isMultipleSheets )
	{
		this.isMultipleSheet = isMultipleSheets;
	}

	public boolean isMultipleSheets( )
	{
		return isMultipleSheet;
	}

	public boolean hasGrandTotalRowLabel( )
	{
		return pivotTableHandler.getGrandTotalRowLabelContent( ) != null;
	}
}
