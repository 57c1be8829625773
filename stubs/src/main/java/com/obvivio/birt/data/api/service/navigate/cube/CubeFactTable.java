/* Replacement, written for this project, of the outside data navigation API: the fact table of a BIRT 4.4.2 cube cursor. */
package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;
import com.obvivio.birt.data.api.service.navigate.ITableNavigator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.olap.cursor.CubeCursor;
import javax.olap.cursor.DimensionCursor;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * Reads a cube cursor as a fact table: one row per combination of the positions of its edges
 * (with a row and a column edge, one row per innermost row member and column member pair, rows
 * outermost), none when an edge is empty, and one row when the cursor has no edge.
 * <p>
 * Columns, in this order:
 * <ul>
 * <li>per level of the edges (row edge first, dimensions and levels in their order), every
 * binding of the query that refers to that level or one of its attributes
 * (<code>dimension["D"]["L"]</code>, <code>dimension["D"]["L"]["attribute"]</code>) without
 * aggregating, named as the binding; a level that no binding refers to gets a column named
 * <code>D/L</code>, filled with its member key;</li>
 * <li>every binding that refers to a measure and evaluates at the innermost cells: it either
 * does not aggregate at all, or aggregates on the innermost level of every dimension of the
 * edges (a detail measure binding of a crosstab), named as the binding.</li>
 * </ul>
 * Binding columns are read with the cube cursor's <code>getObject(bindingName)</code>, so a
 * value is the one the crosstab shows in that cell; an empty cell gives null.
 * <p>
 * The cursor belongs to the engine's result set: this table moves its edges but does not close
 * it.
 */
class CubeFactTable implements ITableNavigator, ITableMetadata
{

	/**
	 * A reference to a level, or to one of its attributes: dimension["D"]["L"], dimension["D"]["L"]["A"].
	 */
	private static final Pattern LEVEL_REFERENCE = Pattern
			.compile( "^\\s*dimension\\s*\\[\\s*[\"']([^\"']*)[\"']\\s*\\]\\s*\\[\\s*[\"']([^\"']*)[\"']\\s*\\](\\s*\\[\\s*[\"'][^\"']*[\"']\\s*\\])?\\s*$" ); //$NON-NLS-1$

	private static final Pattern MEASURE_REFERENCE = Pattern.compile( "\\bmeasure\\s*\\[" ); //$NON-NLS-1$

	private CubeCursor cursor;

	/**
	 * Edges from outermost (rows) to innermost (columns).
	 */
	private EdgeCursor[] edges;

	private boolean started;

	private List<String> columns = new ArrayList<String>( );

	/**
	 * Columns of levels without a binding, by column name.
	 */
	private Map<String, DimensionCursor> memberColumns = new HashMap<String, DimensionCursor>( );

	CubeFactTable( CubeCursor cursor, List<IBinding> bindings ) throws BirtException
	{
		this.cursor = cursor;
		// BIRT lists the column edge first and the row edge last.
		List<?> ordinateEdges = cursor.getOrdinateEdge( );
		edges = new EdgeCursor[ordinateEdges.size( )];
		for ( int i = 0; i < edges.length; i++ )
		{
			edges[i] = (EdgeCursor) ordinateEdges.get( edges.length - 1 - i );
		}

		// The dimension cursors are named as the levels: "dimension/level".
		Map<String, String> innermostLevels = new LinkedHashMap<String, String>( );
		for ( EdgeCursor edge : edges )
		{
			for ( Object dimensionCursor : edge.getDimensionCursor( ) )
			{
				DimensionCursor levelCursor = (DimensionCursor) dimensionCursor;
				String level = levelCursor.getName( );
				innermostLevels.put( level.substring( 0, level.indexOf( '/' ) ), level );
				boolean bound = false;
				for ( IBinding binding : bindings )
				{
					if ( binding.getAggrFunction( ) == null
							&& level.equals( getReferencedLevel( binding ) ) )
					{
						columns.add( binding.getBindingName( ) );
						bound = true;
					}
				}
				if ( !bound )
				{
					columns.add( level );
					memberColumns.put( level, levelCursor );
				}
			}
		}

		for ( IBinding binding : bindings )
		{
			if ( isDetailMeasure( binding, innermostLevels.values( ) ) )
			{
				columns.add( binding.getBindingName( ) );
			}
		}
	}

	/**
	 * @return "D/L" when the binding's expression refers to level L of dimension D (or to an
	 *         attribute of it), else null
	 */
	private static String getReferencedLevel( IBinding binding ) throws BirtException
	{
		if ( binding.getExpression( ) instanceof IScriptExpression )
		{
			Matcher matcher = LEVEL_REFERENCE.matcher( ( (IScriptExpression) binding
					.getExpression( ) ).getText( ) );
			if ( matcher.matches( ) )
			{
				return matcher.group( 1 ) + "/" + matcher.group( 2 ); //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * Whether the binding refers to a measure and gives the value of an innermost cell.
	 * Aggregate-on levels come as <code>dimension["D"]["L"]</code> in the engine's query and as
	 * <code>D/L</code> in a design.
	 */
	private static boolean isDetailMeasure( IBinding binding,
			Collection<String> innermostLevels ) throws BirtException
	{
		if ( !( binding.getExpression( ) instanceof IScriptExpression )
				|| !MEASURE_REFERENCE.matcher(
						( (IScriptExpression) binding.getExpression( ) ).getText( ) ).find( ) )
		{
			return false;
		}
		List<?> aggregateOns = binding.getAggregatOns( );
		if ( binding.getAggrFunction( ) == null && aggregateOns.isEmpty( ) )
		{
			return true;
		}
		Set<String> levels = new HashSet<String>( );
		for ( Object aggregateOn : aggregateOns )
		{
			Matcher matcher = LEVEL_REFERENCE.matcher( aggregateOn.toString( ) );
			levels.add( matcher.matches( ) ? matcher.group( 1 ) + "/" + matcher.group( 2 ) //$NON-NLS-1$
					: aggregateOn.toString( ) );
		}
		return levels.containsAll( innermostLevels );
	}

	public boolean next( ) throws BirtException
	{
		if ( !started )
		{
			started = true;
			for ( EdgeCursor edge : edges )
			{
				edge.beforeFirst( );
				if ( !edge.next( ) )
				{
					return false;
				}
			}
			return true;
		}
		// Advance like an odometer: the innermost edge first, restarting the inner edges when
		// an outer one moves on.
		for ( int i = edges.length - 1; i >= 0; i-- )
		{
			if ( edges[i].next( ) )
			{
				for ( int j = i + 1; j < edges.length; j++ )
				{
					edges[j].beforeFirst( );
					edges[j].next( );
				}
				return true;
			}
		}
		return false;
	}

	public Object getValue( String name ) throws BirtException
	{
		DimensionCursor levelCursor = memberColumns.get( name );
		if ( levelCursor != null )
		{
			return levelCursor.getObject( 0 );
		}
		return cursor.getObject( name );
	}

	public ITableMetadata getMeta( )
	{
		return this;
	}

	/**
	 * Leaves the cursor open: it belongs to the engine's result set, which its owner closes.
	 */
	public void close( )
	{
	}

	public int getColumnCount( )
	{
		return columns.size( );
	}

	public String getColumnName( int index )
	{
		return columns.get( index );
	}
}
