/* Replacement, written for this project, of the outside data navigation API: ICubeResults (cube query results read as a fact table). */
package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;

import org.eclipse.birt.core.exception.BirtException;

/**
 * The results of a cube query, read as a fact table.
 * {@link CubeResultsAdapter#of(Object, org.eclipse.birt.data.engine.api.IDataQueryDefinition)}
 * gives one for the cube query results of BIRT's data engine.
 */
public interface ICubeResults
{

	/**
	 * @return a navigator over the fact table, before its first row
	 */
	ITableNavigator getFactTable( ) throws BirtException;

	/**
	 * @return the name of the results
	 */
	String getName( ) throws BirtException;
}
