/*
 * Links a summary table's formulas to the generator that owns the data and marks matching data
 * cells as formula cells. It builds no view of its own: getResultSetView returns the referenced
 * generator's view, or null. setReferencedGenerator wires the chain. A summary source records this
 * generator as waiting on it; a table source absorbs this table's mapping info; an extended source
 * registers it. For non-summary sources, any generators waiting on this one are pointed at the
 * same source.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.emitter.FormulaInfo;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.ir.DataItemDesign;

public class SummaryTableMappingGenerator implements IResultViewGenerator
{

	private TableDataMappingInfo mappingInfo;

	private IResultViewGenerator referencedGenerator;

	/**
	 * Generators that referenced this one; they are pointed at each non-summary source as it
	 * arrives.
	 */
	private List<SummaryTableMappingGenerator> referencingGenerators = new ArrayList<SummaryTableMappingGenerator>( );

	public SummaryTableMappingGenerator( TableDataMappingInfo mappingInfo )
	{
		this.mappingInfo = mappingInfo;
	}

	/**
	 * Nothing to prepare; the referenced generator builds the view.
	 */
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

	public void setReferencedGenerator( IResultViewGenerator generator )
	{
		this.referencedGenerator = generator;
		// A chain through another summary generator is resolved later, when that one receives a
		// real source and points its waiting generators at it.
		if ( generator instanceof SummaryTableMappingGenerator )
		{
			SummaryTableMappingGenerator summaryGenerator = (SummaryTableMappingGenerator) generator;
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
			// Each waiting generator repeats this registration with the same source.
			for ( SummaryTableMappingGenerator referencingGenerator : referencingGenerators )
			{
				referencingGenerator.setReferencedGenerator( generator );
			}
		}
	}

	/**
	 * Marks a data item that shows one of this table's formulas as a formula cell, at the result
	 * set row of the nearest instance with a data id; the view is read when the cell is written.
	 */
	public void visitData( IDataContent dataContent, Data data )
	{
		Object design = dataContent.getGenerateBy( );
		if ( !( design instanceof DataItemDesign ) )
		{
			return;
		}
		for ( Formula formula : mappingInfo.getFormulas( ) )
		{
			// Matched by identity of the design handle, not by equality.
			if ( ( (DataItemDesign) design ).getHandle( ) == formula.getAggregationData( ) )
			{
				FormulaInfo formulaInfo = new FormulaInfo( );
				formulaInfo.setFormula( formula );
				formulaInfo.setResultViewGenerator( this );
				InstanceID id = dataContent.getInstanceID( );
				// If no ancestor has a data id, the row id is left unset.
				while ( id != null && id.getDataID( ) == null )
				{
					id = id.getParentID( );
				}
				if ( id != null )
				{
					formulaInfo.setRowId( id.getDataID( ).getRowID( ) );
				}
				// data must be an XlsData, otherwise this cast throws.
				XlsData xlsData = (XlsData) data;
				xlsData.setElementType( XlsData.ELEMENT_TYPE_FORMULA );
				xlsData.setExtensionData( formulaInfo );
				// Only the first matching formula is used.
				return;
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
