/*
 * Mutable bundle for one formula: the formula itself, the generator of the result set view it
 * reads, a row id and a column name.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.formula.Formula;
import com.obvivio.birt.report.engine.emitter.xls.formula.IResultViewGenerator;

public class FormulaInfo
{

	private Formula formula;

	private IResultViewGenerator resultViewGenerator;

	private long rowId;

	private String column;

	public String getColumn( )
	{
		return column;
	}

	public void setColumn( String column )
	{
		this.column = column;
	}

	public Formula getFormula( )
	{
		return formula;
	}

	public void setFormula( Formula formula )
	{
		this.formula = formula;
	}

	public ResultSetView getResultSetView( )
	{
		// Unlike ExtendedItemInfo there is no null check here, so the generator must be set before
		// this is called.
		return resultViewGenerator.getResultSetView( );
	}

	public void setResultViewGenerator(
			IResultViewGenerator resultViewGenerator )
	{
		this.resultViewGenerator = resultViewGenerator;
	}

	public long getRowId( )
	{
		return rowId;
	}

	public void setRowId( long rowId )
	{
		this.rowId = rowId;
	}

}
