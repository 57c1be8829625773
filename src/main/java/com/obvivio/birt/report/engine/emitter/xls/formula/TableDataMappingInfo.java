/*
 * Adds to the item info a map from parsed data items to column binding names, plus a detail flag.
 * It answers whether a column is bound, unresolved, or backed by complete data. Lookups scan the
 * map linearly and match handles by identity.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.report.model.api.DesignElementHandle;

/**
 * This class contains the <code>dataHandle2ColumnBinding</code> and the data
 * cells which have values in the data table. If the <code>hasDetail</code> is
 * true, this information is available.
 * 
 * It's convenient to know whether a data cell has value or not.
 *
 */
public class TableDataMappingInfo extends ItemInfo
{
	
	/**
	 * Package visible and held as given, so the caller and this object share one map.
	 */
	Map<ExcelFormulaParser.DataItem, String> dataHandle2ColumnBinding;
	
	/**
	 * True until setHasDetail says otherwise.
	 */
	private boolean hasDetail = true;
	
	public TableDataMappingInfo( List<Formula> formulas, Map<ExcelFormulaParser.DataItem, String> dataHandle2ColumnBinding )
	{
		super(formulas);
		
		this.dataHandle2ColumnBinding = dataHandle2ColumnBinding;
	}
	
	public void setHasDetail( boolean hasDetail )
	{
		this.hasDetail = hasDetail;
	}

	public boolean hasDetail()
	{
		return this.hasDetail;
	}
	
	/**
	 * Returns the binding of the first entry, in map iteration order, whose data item has this
	 * very handle; null if none does.
	 */
	public String getColumnBinding( DesignElementHandle handle )
	{
		Set<Map.Entry<ExcelFormulaParser.DataItem, String>> entries = dataHandle2ColumnBinding.entrySet( );
		for ( Map.Entry<ExcelFormulaParser.DataItem, String> entry : entries)
		{
			if ( entry.getKey().getHandle() == handle)
			{
				return entry.getValue( );
			}
		}
		return null;
	}
	
	/**
	 * A column counts if it is bound or unresolved; isResolved checks only bound names.
	 */
	public boolean hasColumn(String column)
	{
		if ( dataHandle2ColumnBinding.containsValue( column ))
		{
			return true;
		}
		
		return unresolvedColumns.contains( column );
	}
		
	public Map<ExcelFormulaParser.DataItem, String> getDataHandleToColumnBinding( )
	{
		return this.dataHandle2ColumnBinding;
	}
	
	public boolean isResolved(String column)
	{
		return dataHandle2ColumnBinding.containsValue( column );
	}

	/**
	 * Matches by suffix: the column "t.amount" counts if a binding named "amount" belongs to a
	 * complete data item; otherwise the unresolved columns decide.
	 */
	public boolean hasDetail(String column)
	{
		Set<Map.Entry<ExcelFormulaParser.DataItem, String>> entries = dataHandle2ColumnBinding.entrySet( );
		for ( Map.Entry<ExcelFormulaParser.DataItem, String> entry : entries)
		{
			if ( column.endsWith( entry.getValue() ) 
					&& entry.getKey().isComplete())
			{
				return true;
			}
		}
		
		return unresolvedColumns.contains( column );
	}
	
}
