/*
 * Holds one formula: the data item that shows an aggregation, its name, the query it belongs to,
 * and the prepared binding. The names of the bindings it references are read from the prepared
 * binding once, at construction.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.report.model.api.DataItemHandle;

public class Formula
{

	private DataItemHandle aggregationData;

	/**
	 * Kept in step with preparedBinding, which has no setter.
	 */
	private String[] bindings;

	/**
	 * -1 until setGroupLevel is called.
	 */
	private int groupLevel = -1;

	private String name;

	private IPreparedBinding preparedBinding;

	private IBaseQueryDefinition query;

	public Formula( DataItemHandle aggregationData, String name,
			IBaseQueryDefinition query, IPreparedBinding preparedBinding )
			throws BirtException
	{
		this.aggregationData = aggregationData;
		assert ( query != null );
		assert ( preparedBinding != null );
		this.query = query;
		this.name = name;
		this.preparedBinding = preparedBinding;
		// A BirtException from this call makes construction fail.
		bindings = preparedBinding.getReferenceBindingNames( );
	}

	public String getName( )
	{
		return this.name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public DataItemHandle getAggregationData( )
	{
		return this.aggregationData;
	}

	public String[] getColumnBindingNames( )
	{
		return bindings;
	}

	public int getGroupLevel( )
	{
		return this.groupLevel;
	}

	public void setGroupLevel( int groupLevel )
	{
		this.groupLevel = groupLevel;
	}

	public void setQuery( IBaseQueryDefinition query )
	{
		this.query = query;
	}

	public IBaseQueryDefinition getQuery( )
	{
		return this.query;
	}

	public IPreparedBinding getPreparedBinding( )
	{
		return this.preparedBinding;
	}
	
}
