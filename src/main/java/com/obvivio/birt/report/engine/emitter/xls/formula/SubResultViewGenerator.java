/*
 * Produces a view over a slice of a table generator's result set, fixed by the parent's row, band
 * type and group level at construction. On first request it reads the parent's view and picks the
 * row range for the band. It then wraps that range in a SubResultSetView, together with the child
 * generator's view or a named result set, and caches it. finish only passes the call on to the
 * child.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.SubResultSetView;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.content.IBandContent;

public class SubResultViewGenerator implements IResultViewGenerator
{

	protected static Logger logger = Logger.getLogger( SubResultViewGenerator.class.getName( ) );

	private TableResultViewGenerator parent;

	private long row;

	private int bandType = IBandContent.BAND_HEADER;

	private int groupLevel = -1;

	private ResultSetView resultSetView;

	private IResultViewGenerator childGenerator;

	private String resultSetName;

	public SubResultViewGenerator( TableResultViewGenerator parent,
			IResultViewGenerator childGenerator, String resultSetName )
	{
		this.parent = parent;
		// Read once here; the range below uses these copies, not the parent's values at the time
		// the view is requested.
		this.row = parent.getRowId( );
		this.bandType = parent.getBandType( );
		this.groupLevel = parent.getGroupLevel( );
		this.childGenerator = childGenerator;
		this.resultSetName = resultSetName;
	}

	public void finish( )
	{
		if ( childGenerator != null )
		{
			childGenerator.finish( );
		}
	}

	public ResultSetView getResultSetView( )
	{
		if ( resultSetView == null )
		{
			ResultSetView parentResultSetView = parent.getResultSetView( );
			long startRow = 0;
			long endRow = 0;
			try
			{
				// Group bands take the group's range; a detail band covers only its own row, so
				// row 7 gives 7 to 7; any other band covers every row, so 10 rows give 0 to 9.
				switch ( bandType )
				{
					case IBandContent.BAND_GROUP_HEADER :
					case IBandContent.BAND_GROUP_FOOTER :
						long[] groupRange = parentResultSetView.getGroupRange( row,
								groupLevel );
						startRow = groupRange[0];
						endRow = groupRange[1];
						break;
					case IBandContent.BAND_DETAIL :
						startRow = row;
						endRow = row;
						break;
					default :
						startRow = 0;
						endRow = parentResultSetView.getRowCount( ) - 1;
				}
			}
			catch ( EngineException e )
			{
				// After a failure the range stays 0 to 0 and a view is still built.
				logger.log( Level.SEVERE, e.getLocalizedMessage( ) );
			}

			if ( childGenerator != null )
			{
				ResultSetView childResultSetView = childGenerator.getResultSetView( );
				this.resultSetView = new SubResultSetView( parentResultSetView,
						childResultSetView, startRow, endRow );
			}
			else
			{
				this.resultSetView = new SubResultSetView( parentResultSetView,
						resultSetName, startRow, endRow );
			}
		}
		return resultSetView;
	}

	public void setGeneratorCondition(
			IViewGeneratorCondition generatorCondition )
	{
		// nothing to do
	}
}
