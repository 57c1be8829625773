/*
 * Builds and tracks the result-view generators that let the Excel emitter write formulas in place
 * of static values. start parses the report design once into mapping infos keyed by design element
 * handle. Listing callbacks then push and pop a stack whose top, the innermost open table or list,
 * serves the band, group and data callbacks, while extended items, grids and crosstabs get
 * generators looked up by result set id. Generators on one result set are linked: a later table
 * with detail rows replaces a stored summary or extended generator and becomes its referenced
 * generator. finish closes the generators held in the two maps, so it comes after all content
 * callbacks.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.emitter.CrossTabInfo;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.util.ContentUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;
import com.obvivio.birt.report.engine.emitter.xls.util.ExcelChartUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.QueryUtil;
import org.eclipse.birt.report.engine.content.IBandContent;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.IGroupContent;
import org.eclipse.birt.report.engine.content.IListContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.content.impl.ReportContent;
import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.emitter.excel.layout.AxisProcessor;
import org.eclipse.birt.report.engine.ir.GridItemDesign;
import org.eclipse.birt.report.engine.ir.ListingDesign;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.engine.ir.ReportElementDesign;
import org.eclipse.birt.report.engine.ir.ReportItemDesign;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignVisitor;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;

public class ExcelFormulaEngine extends DesignVisitor 
{
	private Logger logger = Logger.getLogger( ExcelFormulaEngine.class.getName( ) );
	
	/**
	 * Filled by start and keyed by design element handle; listing lookups cast the value to
	 * TableDataMappingInfo, and an element with no mapping gives null.
	 */
	private Map<ReportElementHandle, ItemInfo> dataMappingInfos = new HashMap<ReportElementHandle, ItemInfo>();

	/**
	 * One entry per open listing, innermost on top; an entry may be a table generator, a summary
	 * generator or null, so every reader checks the type of the top before using it.
	 */
	private Stack<IResultViewGenerator> currentProcessors = new Stack<IResultViewGenerator>();
	
	// key: resultset id
	private Map<String, IResultViewGenerator> resultViewGenerators = new HashMap<String, IResultViewGenerator>();

	// key: resultset id
	private Map<String, ExtendedResultViewGenerator> pivotViewGenerators = new HashMap<String, ExtendedResultViewGenerator>();
	
	/**
	 * Set by start; every result set id lookup goes through it, so start must run before any
	 * content callback.
	 */
	private ReportContent reportContent;
	
	private XlsContext context;
	
	public ExcelFormulaEngine(XlsContext context)
	{
		this.context = context;
	}
	
	/**
	 * Must be the first call: the cast needs the engine's ReportContent implementation, and the
	 * design is parsed here with the live-formula and xls flags taken from the context.
	 */
	public void start( IReportContent report )
	{
		this.reportContent = (ReportContent)report;
		Report reportDesign= report.getDesign( );
		parseReport( reportDesign );
	}
	
	private void parseReport( Report reportDesign )
	{
		ExcelFormulaParser parser = new ExcelFormulaParser(reportDesign, context.isEnableLiveFormula( ), context.isXls( ));
		parser.parse( );
		// Replaces the map wholesale, so mappings from an earlier start are not kept.
		dataMappingInfos = parser.getDataMappingInfos( );
	}
	
	public void startListingContent( ITableContent table )
	{
		startContent(table);
	}
	
	public void endListingContent( ITableContent table )
	{
		endListingDesign(table.getGenerateBy( ) );
	}
	
	public void startListingContent( IListContent list )
	{
		startContent(list);
	}

	/**
	 * Only listing designs push onto the stack; a grid instead registers an extended generator
	 * under its result set id without pushing, which matches endListingDesign popping only for
	 * listing designs. Any other design is ignored.
	 */
	private void startContent( IContent content )
	{
		Object design = content.getGenerateBy( );
		if ( design instanceof ListingDesign )
		{
			DesignElementHandle handle = ( (ListingDesign) design ).getHandle( ); // may table or list
			// Null when the parser recorded no mapping for this handle.
			TableDataMappingInfo dataMappingInfo = (TableDataMappingInfo)dataMappingInfos.get( handle );
			IResultViewGenerator generator = null;
			try
			{
				generator = getTableResultViewGenerator( content, dataMappingInfo );
			}
			catch ( BirtException e )
			{
				// The failure is only logged, so emitting goes on.
				logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
			}
			// The pop in endListing matches this push, null when the lookup failed. Band and group
			// callbacks reach a table generator only; data callbacks also reach a summary mapping,
			// whose formulas then read the view of the generator it refers to.
			currentProcessors.push( generator );
		}
		else if ( design instanceof GridItemDesign )
		{
			String id = getResultSetId( content );
			// A grid gets a generator only when it has both a result set id and a query.
			if ( id != null && ContentUtil.getQuery( content ) != null )
			{
				IResultViewGenerator generator = new ExtendedResultViewGenerator( content, context, true );
				resultViewGenerators.put( id, generator );
			}
		}
	}
	
	/**
	 * Chooses by what the result set id already maps to. For example, a summary-only table
	 * followed by a detail table on the same id: the first call stores a
	 * SummaryTableMappingGenerator, the second finds it, builds a TableResultViewGenerator, stores
	 * that under the id in its place and points the summary at it.
	 */
	private IResultViewGenerator getTableResultViewGenerator( IContent content, TableDataMappingInfo dataMappingInfo ) throws BirtException
	{
		String id = getResultSetId( content );
		InstanceID contentId = content.getInstanceID( );
		if ( resultViewGenerators.containsKey( id ) )
		{
			TableResultViewGenerator tableGenerator = null;
			IResultViewGenerator generator = resultViewGenerators.get( id );
			if ( generator instanceof TableResultViewGenerator )
			{
				tableGenerator = (TableResultViewGenerator) generator;
				InstanceID instanceID = tableGenerator.getCurrentItemId( );
				// The same table instance reached again keeps its current table; a different
				// instance on the same result set is appended with addTable and becomes current.
				if ( instanceID == null || !instanceID.equals( contentId ) )
				{
					tableGenerator.addTable( dataMappingInfo );
					tableGenerator.setItemId( contentId );
				}
				
				return tableGenerator;
			}
			else if ( generator instanceof ExtendedResultViewGenerator )
			{
				ExtendedResultViewGenerator extendedGenerator = (ExtendedResultViewGenerator)generator;
				if ( dataMappingInfo.hasDetail( ) )
				{
					tableGenerator = new TableResultViewGenerator( dataMappingInfo, content, id, context );
					resultViewGenerators.put( id, tableGenerator );
					// update referenced table generator in pivot generator
					extendedGenerator.setReferencedGenerator( tableGenerator );
					// get the required columns from table to other contents
					addSharedTableInfo( tableGenerator, extendedGenerator.getItemInfo() );
					return tableGenerator;
				}
				else
				{
					// This summary mapping refers to the extended generator and is not stored, so
					// the extended generator stays registered for the id.
					SummaryTableMappingGenerator summaryGenerator = new SummaryTableMappingGenerator(dataMappingInfo);
					summaryGenerator.setReferencedGenerator( extendedGenerator );
					return summaryGenerator;
				}
			}
			// summary table
			else
			{
				// A stored summary is superseded only by a table with detail; another summary-only
				// table chains to it through a new summary generator that is not stored.
				SummaryTableMappingGenerator summaryGenerator = (SummaryTableMappingGenerator) generator;
				if ( dataMappingInfo.hasDetail( ) )
				{
					tableGenerator = new TableResultViewGenerator( dataMappingInfo, content, id, context );
					resultViewGenerators.put( id, tableGenerator );
					// update referenced table generator in summary table
					summaryGenerator.setReferencedGenerator( tableGenerator );
					return tableGenerator;
				}
				else
				{
					SummaryTableMappingGenerator newSummaryGenerator = new SummaryTableMappingGenerator(dataMappingInfo);
					newSummaryGenerator.setReferencedGenerator( summaryGenerator );
					return newSummaryGenerator;
				}
			}
		}
		// First listing on this id: a detail table records its instance id so the check above can
		// tell a repeated instance from a new one.
		IResultViewGenerator generator = null;
		if ( dataMappingInfo.hasDetail( ) )
		{
			TableResultViewGenerator tableGenerator = new TableResultViewGenerator( dataMappingInfo, content, id, context );
			tableGenerator.setItemId( contentId );
			generator = tableGenerator;
		}
		else
		{
			generator = new SummaryTableMappingGenerator(dataMappingInfo);
		}
		resultViewGenerators.put( id, generator );
		return generator;
	}
	
	private String getResultSetId( IContent content )
	{
		// Contents that share a result set get the same id and so the same map entry.
		return QueryUtil.getResultSetId( reportContent, content.getInstanceID( ) );
	}
	
	public void endListingContent( IListContent list )
	{
		endListingDesign(list.getGenerateBy( ));
		
	}
	
	public void endListingDesign( Object design )
	{
		if ( design instanceof ListingDesign )
		{
			endListing( (ListingDesign) design );
		}
	}
	
	public void endListing( ListingDesign listingDesign )
	{
		// Every start on a ListingDesign pushes exactly one entry, null when its generator lookup
		// failed, so this pop keeps the stack aligned with listing nesting.
		IResultViewGenerator generator = currentProcessors.pop( );
		// Only table generators need endTable; summary and null entries are just dropped.
		if ( generator instanceof TableResultViewGenerator )
			( (TableResultViewGenerator) generator ).endTable( );
	}
	
	/**
	 * A table generator on top receives the current page and the axis along with the cell; a
	 * summary mapping on top gets only the content and data. With an empty stack or a null top,
	 * nothing happens.
	 */
	public void processData( IDataContent dataContent, Data data, AxisProcessor axis )
	{
		TableResultViewGenerator generator = getCurrentTableResultViewGenerator( );
		if ( generator != null )
		{
			generator.visitData( dataContent, data, context.getPage( ), axis );
		}
		else if ( !currentProcessors.isEmpty( )
				&& currentProcessors.peek( ) instanceof SummaryTableMappingGenerator )
		{
			( (SummaryTableMappingGenerator) currentProcessors.peek( ) ).visitData( dataContent, data );
		}
	}
	
	/**
	 * Bands matter only to table generators; with a summary or null top, or no open listing, this
	 * and endBand do nothing.
	 */
	public void startBand( IBandContent band )
	{
		TableResultViewGenerator generator = getCurrentTableResultViewGenerator( );
		if ( generator != null )
		{
			generator.startBand( band );
		}
	}
	
	public void endBand(  )
	{
		TableResultViewGenerator generator = getCurrentTableResultViewGenerator( );
		if ( generator != null )
		{
			generator.endBand( );
		}
	}
	
	/**
	 * Group boundaries reach only the generator of the innermost listing, so an outer table never
	 * sees an inner listing's groups.
	 */
	public void startGroup( IGroupContent group )
	{
		TableResultViewGenerator generator = getCurrentTableResultViewGenerator( );
		if ( generator != null )
		{
			generator.startGroup( group );
		}
	}
	
	public void endGroup( IGroupContent group )
	{
		TableResultViewGenerator generator = getCurrentTableResultViewGenerator( );
		if ( generator != null )
		{
			generator.endGroup( group );
		}
	}
	
	/**
	 * Returns the generator for a chart or other extended item, reusing one stored for its result
	 * set id. A stored table generator stays and learns which bindings and formulas the item
	 * shares; a stored summary is replaced by a new extended generator built with the item's used
	 * bindings, which the summary then refers to; a stored extended generator merges this item's
	 * info. Otherwise a new generator is built, going through the parent's view for subqueries.
	 */
	public IResultViewGenerator getExtendedItemResultViewGenerator( IContent content, boolean isFormulaSupported ) throws BirtException
	{
		String id = getResultSetId( content );
		if ( resultViewGenerators.containsKey(id) )
		{
			IResultViewGenerator generator = resultViewGenerators.get( id );
			if ( generator instanceof TableResultViewGenerator )
			{
				TableResultViewGenerator tableGenerator = (TableResultViewGenerator)generator;
				addSharedTableInfo( tableGenerator, content );
			}
			else if ( generator instanceof SummaryTableMappingGenerator )
			{
				SummaryTableMappingGenerator summaryGenerator = (SummaryTableMappingGenerator) generator;
				generator = new ExtendedResultViewGenerator(content, context, getChartUsedBinding( content ), isFormulaSupported);
				summaryGenerator.setReferencedGenerator( generator );
				resultViewGenerators.put( id, generator );
			}
			else if ( generator instanceof ExtendedResultViewGenerator )
			{
				( (ExtendedResultViewGenerator) generator ).mergeItem( getItemInfo( content ) );
			}
			return generator;
		}
		IResultViewGenerator generator = null;
		IDataQueryDefinition query = ContentUtil.getQuery( content );
		if ( query instanceof SubqueryDefinition )
		{
			generator = getSubViewGenerator( content, (SubqueryDefinition) query, id, isFormulaSupported );
			// No generator is stored for the parent data set, so the item gets its own extended
			// view.
			if ( generator == null )
			{
				generator = new ExtendedResultViewGenerator( content, context, isFormulaSupported );
			}
		}
		else
		{
			generator = new ExtendedResultViewGenerator( content, context, isFormulaSupported );
		}
		
		// getSubViewGenerator may return the parent's own extended generator, in which case this
		// sets the item info on that shared instance; a SubResultViewGenerator result is skipped.
		if ( generator instanceof ExtendedResultViewGenerator )
		{
			ItemInfo info = getItemInfo( content );
			if ( info != null )
			{
				( (ExtendedResultViewGenerator) generator ).setItemInfo( info );
			}
		}
		
		// Stored under the item's own id even when the same instance is also the parent's
		// generator.
		resultViewGenerators.put( id, generator );
		return generator;
	}
	
	/**
	 * Marks the table columns the item also uses as required and hands the item's formulas to the
	 * table. For example, table bindings A, B, C and chart bindings B, C, D leave B and C as
	 * required columns; D is dropped because the table does not bind it.
	 */
	private void addSharedTableInfo(TableResultViewGenerator tableGenerator, IContent content)
			throws BirtException
	{
		List<String> sharedBindings = ContentUtil.getBindings( tableGenerator.getContent( ) );
		List<String> columns = getChartUsedBinding( content );
		sharedBindings.retainAll( columns );
		tableGenerator.addRequiredColumns( sharedBindings );
		ItemInfo chartInfo = getItemInfo( content );
		if ( chartInfo != null )
		{
			tableGenerator.addSharedFormulas( chartInfo.getFormulas( ) );
		}
	}

	/**
	 * Same as the content overload, but the used columns come from the info's unresolved columns;
	 * a null info does nothing.
	 */
	private void addSharedTableInfo( TableResultViewGenerator tableGenerator, ItemInfo chartInfo ) throws BirtException
	{
		if ( chartInfo == null )
			return;

		List<String> sharedBindings = ContentUtil.getBindings( tableGenerator.getContent( ) );
		List<String> columns = chartInfo.getUnresolvedColumns( );
		sharedBindings.retainAll( columns );
		tableGenerator.addRequiredColumns( sharedBindings );
		tableGenerator.addSharedFormulas( chartInfo.getFormulas( ) );
	}
	
	/**
	 * Reads the bindings the chart's raw value refers to, copied into a new list so callers can
	 * trim it. If parsing throws a BirtException, every binding of the content is used instead;
	 * content that is not an IForeignContent makes the cast throw ClassCastException, which is not
	 * caught.
	 */
	private List<String> getChartUsedBinding( IContent content ) throws BirtException
	{
		List<String> columns = null;
		try
		{
			IForeignContent foreignContent = (IForeignContent) content;
			columns = new ArrayList<String>(ExcelChartUtil
					.getUsedBindings( foreignContent.getRawValue( ) ));
		}
		catch ( BirtException e )
		{
			logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
			columns = ContentUtil.getBindings( content );
		}
		return columns;
	}

	/**
	 * Null when the content was not generated by a ReportElementDesign or its handle has no
	 * mapping.
	 */
	private ItemInfo getItemInfo( IContent content )
	{
		Object design = content.getGenerateBy( );
		if ( design instanceof ReportElementDesign )
		{
			return dataMappingInfos.get( ( (ReportElementDesign) design ).getHandle( ) );
		}
		return null;
	}
	
	public ExtendedResultViewGenerator getPivotViewGenerator( IForeignContent content, CrosstabBindings crosstabBindings )
	{
		return getPivotViewGenerator( content, null, crosstabBindings );
	}

	public ExtendedResultViewGenerator getPivotViewGenerator( IContent content, CrossTabInfo crossTabInfo )
	{
		return getPivotViewGenerator( content, crossTabInfo, null );
	}

	/**
	 * Pivot generators live in their own map keyed by result set id, apart from
	 * resultViewGenerators. A cached generator is reused only while willGenerate reports true;
	 * otherwise a new one takes its place in the map.
	 */
	public ExtendedResultViewGenerator getPivotViewGenerator(IContent content,
			CrossTabInfo crossTabInfo, CrosstabBindings crosstabBindings)
	{
		String id = getResultSetId( content );
		if ( pivotViewGenerators.containsKey( id ) )
		{
			ExtendedResultViewGenerator cachedGenerator = pivotViewGenerators.get( id );
			if( cachedGenerator.willGenerate( ) )
			{
				return cachedGenerator;
			}
		}

		ExtendedResultViewGenerator generator = new ExtendedResultViewGenerator( content,
				context,
				null,
				crossTabInfo );
		// Through the two short overloads, at most one of crossTabInfo and crosstabBindings is
		// set; the other is null.
		generator.setCrosstabBindings( crosstabBindings );		
		pivotViewGenerators.put( id, generator );
		return generator;
	}
	
	/**
	 * Decides whether a subquery item can reuse its parent data set's generator. Returns null when
	 * nothing is stored under the parent data set name, which the caller answers with a standalone
	 * view.
	 */
	private IResultViewGenerator getSubViewGenerator( IContent content,
			IBaseQueryDefinition query, String id, boolean isFormulaSupported ) throws BirtException
	{
		if ( content instanceof IForeignContent )
		{
			IForeignContent foreignContent = (IForeignContent) content;
			ReportItemDesign reportItemDesign = (ReportItemDesign) foreignContent.getGenerateBy( );
			ExtendedItemHandle handle = (ExtendedItemHandle) reportItemDesign.getHandle( );
			boolean isInTable = ContentUtil.isElementInTable( handle );
			// A chart that filters, sorts or groups its own rows, or sits in a table without
			// inheriting its groups, gets a standalone extended generator instead of sharing the
			// parent's.
			if ( ExcelChartUtil.isChartHaveFilters( handle )
					|| ExcelChartUtil.isChartHaveSortings( handle )
					|| ExcelChartUtil.isChartHaveGroups( handle )
					|| ( isInTable && !ExcelChartUtil.isChartInheritGroups( handle ) ) )
			{
				return new ExtendedResultViewGenerator( content, context, isFormulaSupported );
			}
		}

		// walk up to the nearest instance that carries a data id
		InstanceID instanceID = content.getInstanceID( );
		// The loop relies on some ancestor instance carrying a data id.
		while ( instanceID.getDataID( ) == null )
		{
			instanceID = instanceID.getParentID( );
		}
		String parentId = instanceID.getDataID( ).getDataSetID( ).getDataSetName( );

		IResultViewGenerator parent = resultViewGenerators.get( parentId );
		if ( parent == null )
		{
			return null;
		}
		// A summary parent leads to a standalone generator; an extended parent is shared as is.
		if ( parent instanceof SummaryTableMappingGenerator )
		{
			return new ExtendedResultViewGenerator( content, context, isFormulaSupported );
		}
		else if ( parent instanceof ExtendedResultViewGenerator )
		{
			return parent;
		}
		else
		{
			// Splits the chart's columns. With table bindings A, B and chart bindings B, C, the
			// table adds B as required and a child generator covers C; with chart bindings A, B
			// nothing remains and the child is null.
			TableResultViewGenerator tableGenerator = (TableResultViewGenerator) parent;
			List<String> sharedBindings = ContentUtil.getBindings( tableGenerator.getContent( ) );
			List<String> columns = getChartUsedBinding( content );

			sharedBindings.retainAll( columns );

			tableGenerator.addRequiredColumns( sharedBindings );

			// Removed shared columns
			columns.removeAll( sharedBindings );
			ExtendedResultViewGenerator childGenerator = null;
			if ( !columns.isEmpty( ) )
			{
				childGenerator = new ExtendedResultViewGenerator( content,
						context,
						columns, isFormulaSupported );
			}
			return new SubResultViewGenerator( tableGenerator, childGenerator, id );
		}
	}
	
	/**
	 * Null unless the innermost open listing has a table generator; a summary, a null entry or an
	 * empty stack all give null.
	 */
	private TableResultViewGenerator getCurrentTableResultViewGenerator( )
	{
		if ( !currentProcessors.isEmpty( )
				&& currentProcessors.peek( ) instanceof TableResultViewGenerator )
		{
			return (TableResultViewGenerator) currentProcessors.peek( );
		}
		return null;
	}
	
	/**
	 * Finishes every generator in resultViewGenerators, then every pivot generator. A generator
	 * held only through another generator's reference is not called by these loops.
	 */
	public void finish()
	{
		for( IResultViewGenerator generator : resultViewGenerators.values( ) )
		{
			generator.finish( );
		}
		for( Iterator<ExtendedResultViewGenerator> iterator = pivotViewGenerators.values( ).iterator( ); iterator.hasNext( ); )
		{
			IResultViewGenerator generator = iterator.next( );
			generator.finish( );
		}
	}
}
