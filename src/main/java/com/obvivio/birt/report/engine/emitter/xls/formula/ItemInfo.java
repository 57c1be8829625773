/*
 * Collects an item's formulas and the names of columns it needs but has no binding for. Both
 * getters return read-only views of the live lists, which subclasses and mergeItem change
 * directly.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemInfo
{

	protected List<Formula> formulas;
	
	protected List<String> unresolvedColumns;
	
	public ItemInfo(List<Formula> formulas)
	{
		this.formulas = formulas;
		unresolvedColumns = new ArrayList<String>();
	}
	
	public List<Formula> getFormulas( )
	{
		return Collections.unmodifiableList( formulas );
	}

	public void addColumn( String column )
	{
		unresolvedColumns.add( column );
	}
	
	public List<String> getUnresolvedColumns( )
	{
		return Collections.unmodifiableList( unresolvedColumns );
	}
}
