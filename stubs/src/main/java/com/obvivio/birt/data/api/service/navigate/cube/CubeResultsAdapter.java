/* Replacement, written for this project, of the outside data navigation API: the adapter that reads BIRT 4.4.2 cube query results as ICubeResults. */
package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;

/**
 * Hands the emitter the cube results of a result set as {@link ICubeResults}. BIRT 4.4.2 gives
 * a crosstab an {@link ICubeQueryResults} (a cube cursor); its fact table is read from that
 * cursor by {@link CubeFactTable}.
 */
public final class CubeResultsAdapter
{

	private CubeResultsAdapter( )
	{
	}

	/**
	 * @param queryResults
	 *            the query results of a cube result set: an {@link ICubeResults}, which is
	 *            returned as it is, or BIRT's {@link ICubeQueryResults}
	 * @param query
	 *            the cube query that produced them, whose bindings name the fact table's columns
	 * @return the cube results
	 */
	public static ICubeResults of( Object queryResults, IDataQueryDefinition query )
	{
		if ( queryResults instanceof ICubeResults )
		{
			return (ICubeResults) queryResults;
		}
		return new CubeQueryResultsAdapter( (ICubeQueryResults) queryResults,
				(ICubeQueryDefinition) query );
	}

	private static class CubeQueryResultsAdapter implements ICubeResults
	{

		private ICubeQueryResults results;

		private ICubeQueryDefinition query;

		CubeQueryResultsAdapter( ICubeQueryResults results, ICubeQueryDefinition query )
		{
			this.results = results;
			this.query = query;
		}

		@SuppressWarnings( "unchecked" )
		public ITableNavigator getFactTable( ) throws BirtException
		{
			return new CubeFactTable( results.getCubeCursor( ), query.getBindings( ) );
		}

		/**
		 * The name of the results, or of the cube query when the results have none (BIRT's
		 * results are unnamed unless a name was set).
		 */
		public String getName( ) throws BirtException
		{
			String name = results.getName( );
			return name != null ? name : query.getName( );
		}
	}
}
