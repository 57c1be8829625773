/*
 * Carries what a formula creator needs: the BIRT aggregation name, the worksheet range it covers,
 * optional argument values, and the cell that holds the formula. Rank-style creators need that
 * cell. The name and range are fixed at construction, while the other two stay null until set.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

public class ExcelFormulaHint
{

	private String birtAggrFuncName;
	private String cellRange;
	private Object[] paramValues;
	private String currentCell;

	public ExcelFormulaHint( String aggrFunctionName, String cellRange )
	{
		this.birtAggrFuncName = aggrFunctionName;
		this.cellRange = cellRange;
	}

	public String getBirtAggrFunctionName( )
	{
		return birtAggrFuncName;
	}

	public String getCellRange( )
	{
		return cellRange;
	}

	public String getCurrentCell( )
	{
		return currentCell;
	}

	public void setCurrentCell( String currentCell )
	{
		this.currentCell = currentCell;
	}

	public Object[] getParameterValues( )
	{
		return paramValues;
	}

	public void setParameterValues( Object[] paramValues )
	{
		this.paramValues = paramValues;
	}

}
