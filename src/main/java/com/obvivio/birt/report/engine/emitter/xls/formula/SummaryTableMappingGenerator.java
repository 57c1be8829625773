package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no view of its own; it forwards to the generator it references, and waits on another summary
 * generator until that one is resolved.
 */
public class SummaryTableMappingGenerator implements IResultViewGenerator
{

	private TableDataMappingInfo mappingInfo;

	private IResultViewGenerator referencedGenerator;

	private List<SummaryTableMappingGenerator> referencingGenerators = new ArrayList<SummaryTableMappingGenerator>( );

	public SummaryTableMappingGenerator( TableDataMappingInfo mappingInfo )
	{
		this.mappingInfo = mappingInfo;
	}

	public void finish( )
	{
		// nothing
	}

	public ResultSetView getResultSetView( )
	{
		if ( referencedGenerator != null )
		{
			return referencedGenerator.getResultSetView( );
		}
		return null;
	}

	/**
	 * A summary target only records this as waiting; any other target takes this generator's
	 * columns, and dependents are pointed at it too.
	 */
	public void setReferencedGenerator( IResultViewGenerator generator )
	{
		this.referencedGenerator = generator;
		if ( generator instanceof SummaryTableMappingGenerator )
		{
			SummaryTableMappingGenerator summaryGenerator = (SummaryTableMappingGenerator) generator;
			// Dependents of this generator are not passed on here; they are passed on only once a
			// non-summary target is set.
			summaryGenerator.addReferencingGenerator( this );
		}
		else
		{
			if ( generator instanceof TableResultViewGenerator )
			{
				TableResultViewGenerator tableGenerator = (TableResultViewGenerator) generator;
				tableGenerator.addMappingInfo( mappingInfo );
			}
			else if ( generator instanceof ExtendedResultViewGenerator)
			{
				ExtendedResultViewGenerator extendedGenerator = (ExtendedResultViewGenerator)generator;
				extendedGenerator.addReferencingGenerator( this );
			}
			for ( SummaryTableMappingGenerator referencingGenerator : referencingGenerators )
			{
				referencingGenerator.setReferencedGenerator( generator );
			}
		}
	}

	public void addReferencingGenerator(
			SummaryTableMappingGenerator generator )
	{
		referencingGenerators.add( generator );
	}

	public TableDataMappingInfo getMappingInfo( )
	{
		return mappingInfo;
	}

	public void setGeneratorCondition(
			IViewGeneratorCondition generatorCondition )
	{

	}
}
