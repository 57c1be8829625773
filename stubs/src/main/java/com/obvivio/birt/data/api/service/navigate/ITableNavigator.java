/* Replacement, written for this project, of the outside data navigation API: ITableNavigator (a forward cursor over the rows of a table). */
package com.obvivio.birt.data.api.service.navigate;

import org.eclipse.birt.core.exception.BirtException;

/**
 * A forward cursor over the rows of a table. It starts before the first row.
 */
public interface ITableNavigator
{

	/**
	 * Moves to the next row.
	 * 
	 * @return false when there is no further row
	 */
	boolean next( ) throws BirtException;

	/**
	 * @param name
	 *            column name
	 * @return the value of the named column in the current row
	 */
	Object getValue( String name ) throws BirtException;

	/**
	 * @return the columns of the table
	 */
	ITableMetadata getMeta( ) throws BirtException;

	/**
	 * Ends the navigation.
	 */
	void close( ) throws BirtException;
}
