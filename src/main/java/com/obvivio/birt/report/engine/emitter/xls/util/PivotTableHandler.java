package com.obvivio.birt.report.engine.emitter.xls.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.content.ContentVisitorAdapter;
import org.eclipse.birt.report.engine.content.ICellContent;
import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.engine.ir.ReportItemDesign;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.extension.IReportItem;

/**
 * Collects, from the contents of one crosstab that the emitter hands over, what the pivot table
 * made for it needs: the computed styles of the crosstab cells and data items, the grand total
 * labels and the crosstab bindings. The same handler serves a crosstab that goes on over several
 * pages, so each cache keeps the first value it sees.
 */
public class PivotTableHandler extends ContentVisitorAdapter
{

	/**
	 * The crosstab's table content, whose computed style applies to the whole pivot table.
	 */
	ITableContent table;

	/**
	 * Resolved once in the constructor, from the design that generated the table.
	 */
	CrosstabReportItemHandle crosstab;

	private CrosstabBindings crosstabBindings;

	private Map<CrosstabCellHandle, IStyle> cellStyleCache = new HashMap<CrosstabCellHandle, IStyle>( );

	private Map<DataItemHandle, IStyle> dataStyleCache = new HashMap<DataItemHandle, IStyle>( );

	private ILabelContent grandTotalRowLabel;

	private ILabelContent grandTotalColumnLabel;

	public PivotTableHandler( ITableContent table )
	{
		this.table = table;
		// Expects the table's generating design to be an ExtendedItemDesign; any other design
		// throws ClassCastException here.
		this.crosstab = (CrosstabReportItemHandle) CrosstabUtil.getReportItem( getDesign( ).getHandle( ) );
	}

	private ExtendedItemDesign getDesign( )
	{
		return (ExtendedItemDesign) table.getGenerateBy( );
	}

	/**
	 * Keys a cell's style by the crosstab cell that produced it. Crosstab cells carry no design
	 * but their instance id names the cell element; its report item is cached on the element, so
	 * the key is the same object that walking the crosstab gives.
	 */
	public Object visitCell( ICellContent cell, Object value )
			throws BirtException
	{
		InstanceID id = cell.getInstanceID( );
		// Cells with no instance id, or whose id names no element, are skipped and get no cached
		// style.
		if ( id != null )
		{
			DesignElementHandle element = crosstab.getModuleHandle( )
					.getElementByID( id.getComponentID( ) );
			if ( element != null )
			{
				IReportItem item = CrosstabUtil.getReportItem( element );
				// The instanceof test drops items that are not crosstab cells. containsKey keeps
				// the first style seen, so later pages of the same crosstab do not overwrite it.
				if ( item instanceof CrosstabCellHandle
						&& !cellStyleCache.containsKey( item ) )
				{
					cellStyleCache.put( (CrosstabCellHandle) item,
							cell.getComputedStyle( ) );
				}
			}
		}
		return value;
	}

	public Object visitData( IDataContent data, Object value )
			throws BirtException
	{
		DesignElementHandle handle = getDesignHandle( data.getGenerateBy( ) );
		// Only content generated by a report item design yields a handle. Anything else gives null
		// and is skipped, as is a data item already cached.
		if ( handle instanceof DataItemHandle
				&& !dataStyleCache.containsKey( handle ) )
		{
			dataStyleCache.put( (DataItemHandle) handle,
					data.getComputedStyle( ) );
		}
		return value;
	}

	/**
	 * Keeps the first label placed in the grand total header cell of either axis.
	 */
	public Object visitLabel( ILabelContent label, Object value )
			throws BirtException
	{
		DesignElementHandle handle = getDesignHandle( label.getGenerateBy( ) );
		if ( handle != null && handle.getContainer( ) != null )
		{
			// The label's container is matched by element id against the grand total cell of each
			// axis.
			long containerId = handle.getContainer( ).getID( );
			// The row axis is checked first. The else-if means one label fills at most one of the
			// two fields.
			if ( grandTotalRowLabel == null
					&& isCell( crosstab.getGrandTotal( ICrosstabConstants.ROW_AXIS_TYPE ),
							containerId ) )
			{
				grandTotalRowLabel = label;
			}
			else if ( grandTotalColumnLabel == null
					&& isCell( crosstab.getGrandTotal( ICrosstabConstants.COLUMN_AXIS_TYPE ),
							containerId ) )
			{
				grandTotalColumnLabel = label;
			}
		}
		return value;
	}

	private static DesignElementHandle getDesignHandle( Object generateBy )
	{
		return generateBy instanceof ReportItemDesign
				? ( (ReportItemDesign) generateBy ).getHandle( )
				: null;
	}

	private static boolean isCell( CrosstabCellHandle cell, long id )
	{
		// An axis with no grand total gives null, which never matches.
		return cell != null && cell.getModelHandle( ).getID( ) == id;
	}

	public CrosstabBindings getCrosstabBindings( )
	{
		// Built lazily and then shared by every caller. It reads the query of the same design the
		// constructor used.
		if ( crosstabBindings == null )
		{
			crosstabBindings = new CrosstabBindings( getDesign( ).getQuery( ),
					crosstab );
		}
		return crosstabBindings;
	}

	public Map<CrosstabCellHandle, IStyle> getCellStyleCache( )
	{
		// The handler's own maps are returned, and they keep filling as more content is visited.
		return cellStyleCache;
	}

	public Map<DataItemHandle, IStyle> getDataStyleCache( )
	{
		return dataStyleCache;
	}

	/**
	 * The label of the row axis grand total (the bottom grand total row), or null.
	 */
	public ILabelContent getGrandTotalRowLabelContent( )
	{
		return grandTotalRowLabel;
	}

	/**
	 * The label of the column axis grand total, or null.
	 */
	public ILabelContent getGrandTotalColumnLabelContent( )
	{
		return grandTotalColumnLabel;
	}

	/**
	 * Rows the layout reserves under the crosstab for the pivot table beyond its rendered rows.
	 * None are reserved: the writer moves the rows below by however much the pivot table grows.
	 */
	public int getPivotPadding( )
	{
		return 0;
	}
}
