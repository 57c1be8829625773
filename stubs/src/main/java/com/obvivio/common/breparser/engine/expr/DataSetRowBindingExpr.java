/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): a reference to a data set column. */
package com.obvivio.common.breparser.engine.expr;

/**
 * A reference to a column of the data set row: dataSetRow["name"], dataSetRow['name'] or
 * dataSetRow.name. It has no cell of its own, so callers do not convert it.
 */
public class DataSetRowBindingExpr implements IBreExpression
{

	private String columnName;

	public DataSetRowBindingExpr( String columnName )
	{
		this.columnName = columnName;
	}

	public String toString( )
	{
		return "dataSetRow[" + RegularBindingExpr.quote( columnName ) + "]";
	}
}
