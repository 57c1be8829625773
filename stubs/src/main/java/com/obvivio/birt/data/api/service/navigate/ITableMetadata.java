/* Replacement, written for this project, of the outside data navigation API: ITableMetadata (the columns of a table navigator). */
package com.obvivio.birt.data.api.service.navigate;

import org.eclipse.birt.core.exception.BirtException;

/**
 * The columns of a table that an {@link ITableNavigator} walks through.
 */
public interface ITableMetadata
{

	/**
	 * @return the number of columns
	 */
	int getColumnCount( ) throws BirtException;

	/**
	 * @param index
	 *            0-based column index
	 * @return the name of the column, by which {@link ITableNavigator#getValue(String)} reads it
	 */
	String getColumnName( int index ) throws BirtException;
}
