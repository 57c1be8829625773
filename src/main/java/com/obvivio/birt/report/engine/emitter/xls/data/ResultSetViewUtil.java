package com.obvivio.birt.report.engine.emitter.xls.data;

import com.obvivio.birt.report.engine.emitter.xls.data.impl.Area;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.CompositeResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.DataSheetResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.ListRange;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;

/**
 * utils used to calc the range of cell.
 * 
 */
public class ResultSetViewUtil
{

	protected static Logger logger = Logger.getLogger( ResultSetViewUtil.class
			.getName( ) );

	/**
	 * compute the range address of the corresponding cell.
	 * 
	 * @param view
	 * @param rowId
	 * @param columnName
	 * @param groupLevel
	 * @param dependentGroupLevel
	 * @param isDynamicCellRange
	 * @return
	 */
	public static String getRange( ResultSetView view , long rowId , String columnName ,
			int groupLevel , int dependentGroupLevel , boolean isDynamicCellRange )
	{
		// True when the column is served by a data sheet, which selects per-group aggregation
		// addressing below.
		boolean dataSheetAggregation = false;
		if ( view instanceof CompositeResultSetView )
		{
			ResultSetView[] views = ( (CompositeResultSetView) view ).getViews( );
			for ( ResultSetView resultSetView : views )
			{
				if ( resultSetView.hasColumn( columnName )
						&& resultSetView instanceof DataSheetResultSetView )
				{
					dataSheetAggregation = true;
					break;
				}
			}
		}
		else if ( view instanceof DataSheetResultSetView )
		{
			dataSheetAggregation = true;
		}
		try
		{
			// No grouping on either side, or no enclosing group outside a data sheet: the whole
			// column, or rows 0 to rowId when the range grows with the current row.
			if ( groupLevel < 0 && ( dependentGroupLevel < 0 || !dataSheetAggregation ) )
			{
				Range range = null;
				if ( isDynamicCellRange )
				{
					range = view.getRange( 0, rowId, columnName );
				}
				else
				{
					range = view.getRange( columnName );
				}
				return getRangeAddress( range );
			}
			else if ( ( groupLevel < 0 || dependentGroupLevel >= 0 )
					&& dataSheetAggregation )
			{
				return getAggregationAddress( view, rowId, columnName,
						groupLevel, dependentGroupLevel, isDynamicCellRange );
			}
			else
			{
				long[] groupRange = view.getGroupRange( rowId, groupLevel );
				long start = groupRange[0];
				// For a dynamic range the end is the current row, so the range runs from the group
				// start to here.
				long end = isDynamicCellRange ? rowId : groupRange[1];
				Range range = view.getRange( start,
						end,
						columnName );
				return getRangeAddress( range );
			}
		}
		catch ( EngineException e )
		{
			logger.log( Level.SEVERE, e.getLocalizedMessage( ) );
		}
		// Any lookup failure is logged and yields null, so callers must handle a null address.
		return null;
	}

	/**
	 * get the range of the data dependents.
	 * 
	 * @param view
	 * @param rowId
	 * @param columnName
	 * @param groupLevel
	 * @param dependentGroupLevel
	 * @return
	 * @throws EngineException
	 */
	private static String getAggregationAddress( ResultSetView view, long rowId,
			String columnName, int groupLevel, int dependentGroupLevel,
			boolean isDynamicCellRange ) throws EngineException
	{
		// A negative groupLevel means no enclosing group, so every dependent group is kept.
		long[] groupRange = groupLevel < 0 ? null : view.getGroupRange( rowId,
				groupLevel );
		List<long[]> groupRanges = view.getGroupRanges( dependentGroupLevel );
		Range range = null;
		ListRange result = new ListRange( view );
		for ( long[] dependentGroupRange : groupRanges )
		{
			// Dependent groups not fully inside the enclosing group are skipped.
			if ( groupRange != null
					&& ( dependentGroupRange[0] < groupRange[0] || dependentGroupRange[1] > groupRange[1] ) )
			{
				continue;
			}
			// Groups are taken in order, so once one starts after rowId no later one can precede
			// it.
			if ( isDynamicCellRange && rowId < dependentGroupRange[0] )
			{
				break;
			}
			// Takes the first row of each dependent group that maps to a cell, one cell per group.
			for ( long row = dependentGroupRange[0]; row <= dependentGroupRange[1]; row++ )
			{
				range = view.getRange( row, row, columnName );
				// This cast holds only when the view returns ListRange for row ranges, as the data
				// sheet and layout views do.
				ListRange listRange = (ListRange) range;
				if ( listRange.getRowCount( ) == 0 )
				{
					continue;
				}
				result.addAreas( listRange.getAreas( ) );
				break;
			}
		}
		return getRangeAddress( result );
	}

	/**
	 * get address of the corresponding cell
	 * 
	 * @param view
	 * @param rowId
	 * @param columnName
	 * @return
	 */
	public static String getCell( ResultSetView view, long rowId, String columnName )
	{
		Range range = null;
		try
		{
			range = view.getRange( rowId, rowId, columnName );
		}
		catch ( EngineException e )
		{
			logger.log( Level.SEVERE, e.getLocalizedMessage( ) );
		}
		if ( range == null )
		{
			return null;
		}
		return getRangeAddress( range );
	}

	/**
	 * check areas are in the same sheet.
	 * 
	 * @param range
	 * @return true if the areas are in the same sheet.
	 */
	public static boolean isInSingleSheet( Range range )
	{
		if ( !( range instanceof ListRange ) )
		{
			return true;
		}
		ListRange listRange = (ListRange) range;
		// Every area is compared with the first one, not with its predecessor.
		Area firstArea = null;
		for ( Area area : listRange.getAreas( ) )
		{
			if ( firstArea == null )
			{
				firstArea = area;
				continue;
			}
			if ( !firstArea.isSameSheet( area ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * get the address of range object.
	 * 
	 * @param range
	 * @return
	 */
	private static String getRangeAddress( Range range )
	{
		if ( range instanceof ListRange )
		{
			ListRange listRange = (ListRange) range;
			// Above 31 areas the union is registered as a defined name and the name is returned
			// instead of the raw address.
			if ( listRange.getAreas( ).size( ) > 31 )
			{// if range is unionRange, and area size > 31, use name range.
				ResultSetView view = listRange.getResultSetView( );
				IExcelWriter writer = view.getWriter( );
				return writer.defineName( range.getAddress( ) );
			}
		}
		return range.getAddress( );
	}

}
