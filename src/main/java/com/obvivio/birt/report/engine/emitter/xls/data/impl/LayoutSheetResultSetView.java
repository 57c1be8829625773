/*
 * Tracks where each result set column's values were placed on layout sheets, keeping one
 * ColumnPositionRange per column that grows as appendRow is called. Group ranges are added with
 * addGroupInfo and stored in the inherited map. Row-bounded requests are cut from those column
 * ranges. When a single-row request finds no cells, it falls back to a cell inside that row's
 * group, found through the table mapping formulas, unless the column's aggregation uses a dynamic
 * cell range.
 */
package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.Range;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.formula.Formula;
import com.obvivio.birt.report.engine.emitter.xls.formula.TableDataMappingInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.aggregation.AggregationManager;
import org.eclipse.birt.data.engine.api.aggregation.IAggrFunction;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;
import org.eclipse.birt.report.engine.emitter.excel.layout.AxisProcessor;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;

/**
 * this class represents the result set view of the layout sheet.
 * 
 */
public class LayoutSheetResultSetView extends AbstractResultSetView
		implements
			ResultSetView
{

	// keyed by result set column name
	private Map<String, ColumnPositionRange> columnDatas;

	private XlsContext context;

	/**
	 * This field backs getRowCount here. -1 marks the count as stale: getRowCount recomputes it,
	 * and appendRow resets it.
	 */
	private long rowCount = -1;

	private List<TableDataMappingInfo> mappingInfos;

	public LayoutSheetResultSetView( XlsContext context, String resultSetName,
			List<TableDataMappingInfo> tableDataMappingInfos )
	{
		super( resultSetName );
		this.columnDatas = new HashMap<String, ColumnPositionRange>( );
		this.context = context;
		this.mappingInfos = tableDataMappingInfos;
	}

	public String[] getColumnNames( )
	{
		// Only columns that have received at least one appended row are listed.
		return columnDatas.keySet( ).toArray( new String[0] );
	}

	public Range getRange( long row, String column ) throws EngineException
	{
		return getRange( row, row, column );
	}
	
	public Range getRange( String column )
	{
		// Returns null for an unknown column, unlike the three-argument form, which throws.
		return this.columnDatas.get( column );
	}

	/**
	 * if range is empty, need pass the dataStart and the dataEnd of anchor
	 * cell, this may need to find its parent's range.
	 */
	public Range getRange( long startRow, long endRow, String column )
			throws EngineException
	{
		if ( !this.columnDatas.containsKey( column ) )
		{
			throw new EngineException( "No such column : " + column );
		}
		ListRange range = this.columnDatas.get( column );
		Range retVal = range.getRange( startRow, endRow );

		// Only a single-row request with no cells takes the fallback. Multi-row or non-empty
		// results are returned directly.
		if ( retVal.isEmpty( ) && startRow == endRow )
		{
			// Handle such situation: in group header, the total aggregation
			// cell's dependent range is empty.
			for ( TableDataMappingInfo mappingInfo : mappingInfos )
			{
				for ( Formula formula : mappingInfo.getFormulas( ) )
				{
					// Formulas are matched by name against the column, so the fallback applies
					// only to columns that are formula outputs in some mapping info.
					if ( formula.getName( ).equals( column ) )
					{
						try
						{
							IBinding binding = formula.getPreparedBinding( )
									.getOriginalBinding( );
							String aggrFuncName = binding.getAggrFunction( );
							IAggrFunction af = AggregationManager
									.getInstance( )
									.getAggregation( aggrFuncName );
							// An aggregation whose range grows with the current row keeps the
							// empty result.
							if ( af != null && Utils.isDynamicCellRange( af ) )
							{
								return retVal;
							}
						}
						catch ( BirtException e )
						{
							throw new EngineException( e );
						}

						// Fallback order is the group's last row first, then rows from its first
						// row upward. For example, group [4, 9] tries 9, then 4 to 8, and returns
						// the first row that has a cell.
						long[] groupRange = getGroupRange( startRow,
								formula.getGroupLevel( ) );
						retVal = range.getRange( groupRange[1], groupRange[1] );
						if ( !retVal.isEmpty( ) )
						{
							return retVal;
						}

						for ( long j = groupRange[0]; j < groupRange[1]; j++ )
						{
							retVal = range.getRange( j, j );
							if ( !retVal.isEmpty( ) )
							{
								return retVal;
							}
						}
					}
				}
			}

		}
		return retVal;
	}

	@Override
	public String getResultSetName( )
	{
		return resultSetName;
	}

	@Override
	public long getRowCount( )
	{
		if ( rowCount < 0 )
		{
			rowCount = 0;
			// The count is that of the longest column, since columns can hold different numbers of
			// rows.
			for ( ColumnPositionRange range : columnDatas.values( ) )
			{
				rowCount = Math.max( rowCount, range.getRowCount( ) );
			}
		}

		return rowCount;
	}

	public void addGroupInfo( int groupLevel, long startRow, long endRow )
	{
		GroupInfo groupInfo = null;
		// A level gets its GroupInfo on first use, and later calls add further ranges to the same
		// level.
		if ( groupInfos.containsKey( groupLevel ) )
		{
			groupInfo = groupInfos.get( groupLevel );
		}
		else
		{
			groupInfo = new GroupInfo( groupLevel );
			groupInfos.put( groupLevel, groupInfo );
		}
		groupInfo.addRange( startRow, endRow );
	}

	/**
	 * Adds data for resultset column
	 * 
	 * @param resultSetColumn
	 * @param resultSetRowId
	 * @param page
	 * @param columnPosition
	 * @param row
	 * @param axis
	 */
	public void appendRow( String resultSetColumn, long resultSetRowId,
			Page page, int columnPosition, int row, AxisProcessor axis )
	{
		ColumnPositionRange columnRange = null;
		if ( columnDatas.containsKey( resultSetColumn ) )
		{
			columnRange = columnDatas.get( resultSetColumn );
		}
		else
		{
			columnRange = new ColumnPositionRange( this );
			// A column's range is created when its first value is appended.
			columnDatas.put( resultSetColumn, columnRange );
		}
		columnRange.appendRowByColumnPosition( resultSetRowId, page, columnPosition, row, axis );
		// Invalidates the cached count so the next getRowCount recomputes it.
		rowCount = -1;
	}

	public IExcelWriter getWriter( )
	{
		return context.getWriter( );
	}

	public boolean hasColumn( String column )
	{
		return this.columnDatas.containsKey( column );
	}

}
