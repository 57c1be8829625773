package com.obvivio.birt.report.engine.emitter.xls.data;

import java.util.List;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;

/**
 * interface of ResultSetView, this class provides APIs to access cell's range,
 * dependent range which is the cells needs to compute aggregthe function.
 * 
 */
public interface ResultSetView
{

	/**
	 * get the result set's name
	 * 
	 * @return
	 */
	String getResultSetName( );

	/**
	 * get result set's column names.
	 * 
	 * @return
	 */
	String[] getColumnNames( );

	/**
	 * check result set
	 * 
	 * @param column
	 * @return
	 */
	boolean hasColumn( String column );

	long getRowCount( );

	/**
	 * Returns the inclusive [first, last] result set rows of the group at groupLevel that holds
	 * row.
	 */
	long[] getGroupRange( long row, int groupLevel )
			throws EngineException;

	/**
	 * Each element is an inclusive [first, last] result set row pair for one group at that level.
	 */
	List<long[]> getGroupRanges( int groupLevel )
			throws EngineException;

	Range getRange( long row, String column )
			throws EngineException;

	Range getRange( String column )
			throws EngineException;

	Range getRange( long first, long lastRow, String column )
			throws EngineException;

	IExcelWriter getWriter( );

}
