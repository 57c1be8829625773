/*
 * Excel emitter that feeds report content to the layout engine, to a formula engine and, for
 * crosstabs exported as pivot tables, to a pivot table handler. Most callbacks do nothing while
 * the layout engine reports being inside a nested crosstab. Pivot handlers sit on a stack that
 * follows table nesting: startTable pushes the crosstab's handler or null, endTable pops it, and
 * several content kinds are handed to the handler on top. Charts that support live output get an
 * ExtendedItemInfo, with a result-view generator, attached to their cell data.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.formula.ExcelFormulaEngine;
import com.obvivio.birt.report.engine.emitter.xls.formula.IResultViewGenerator;
import com.obvivio.birt.report.engine.emitter.xls.formula.IViewGeneratorCondition;
import com.obvivio.birt.report.engine.emitter.xls.util.ContentUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;
import com.obvivio.birt.report.engine.emitter.xls.util.ExcelChartUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.PivotTableHandler;

import java.util.Stack;
import java.util.logging.Level;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.content.IAutoTextContent;
import org.eclipse.birt.report.engine.content.ICellContent;
import org.eclipse.birt.report.engine.content.IContainerContent;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.IGroupContent;
import org.eclipse.birt.report.engine.content.IImageContent;
import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.IListBandContent;
import org.eclipse.birt.report.engine.content.IListContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.IRowContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.content.ITableBandContent;
import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.content.ITableGroupContent;
import org.eclipse.birt.report.engine.content.ITextContent;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.emitter.excel.ExcelEmitter;
import org.eclipse.birt.report.engine.emitter.excel.HyperlinkDef;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelContext;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelLayoutEngine;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.engine.presentation.ContentEmitterVisitor;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public class XlsEspreadsheetEmitter extends ExcelEmitter
{

	protected ExcelFormulaEngine formulaEngine = null;

	protected XlsLayoutEngine xlsLayoutEngine = null;

	/**
	 * One entry per open table, with null for tables without a pivot handler, so pushes and pops
	 * stay paired even for plain tables.
	 */
	private Stack<PivotTableHandler> pivotTableHandlers = new Stack<PivotTableHandler>( );

	protected XlsContext xlsContext;

	public void initialize( IEmitterServices service ) throws EngineException
	{
		super.initialize( service );
		// Relies on the context being the XlsContext made by createContext.
		xlsContext = (XlsContext) context;
	}

	protected XlsContext createContext( )
	{
		return new XlsContext( );
	}

	protected ExcelLayoutEngine createLayoutEngine( ExcelContext ctx,
			ContentEmitterVisitor contentVisitor )
	{
		// Kept as a typed field because every callback below queries it for nested-crosstab and
		// cube state.
		xlsLayoutEngine = new XlsLayoutEngine( (XlsContext) ctx, contentVisitor );
		return xlsLayoutEngine;
	}

	public void start( IReportContent report )
	{
		super.start( report );
		// The formula engine is created only after the superclass start, and each report gets a
		// new one; callbacks that run before start would find it null.
		formulaEngine = new ExcelFormulaEngine( (XlsContext) context );
		formulaEngine.start( report );
	}

	public void startData( IDataContent dataContent )
	{
		// Content inside a nested crosstab is skipped entirely, here and in the other guarded
		// callbacks.
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			Data data = addDataContent( dataContent );
			// A null result means no cell was added, so neither the formula engine nor the pivot
			// handler sees this data.
			if ( data != null )
			{
				formulaEngine.processData( dataContent,
						data,
						xlsLayoutEngine.getPage( ).getAxis( ) );
				handlePivotTable( dataContent );
			}
		}
	}

	public void endGroup( IGroupContent group ) throws BirtException
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.endGroup( group );
			formulaEngine.endGroup( group );
		}
	}

	public void startGroup( IGroupContent group ) throws BirtException
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startGroup( group );
			formulaEngine.startGroup( group );

		}
	}

	public void startTableBand( ITableBandContent band ) throws BirtException
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startTableBand( band );
			formulaEngine.startBand( band );
			handlePivotTable( band );
		}
	}

	public void startTableGroup( ITableGroupContent group )
			throws BirtException
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startTableGroup( group );
			// Table groups reach the pivot handler but not the formula engine, unlike plain
			// groups.
			handlePivotTable( group );
		}
	}

	public void startCell( ICellContent cell )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startCell( cell );
			handlePivotTable( cell );
		}
	}

	public void endCell( ICellContent cell )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.endCell( cell );
		}
	}

	public void startRow( IRowContent row )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startRow( row );
			handlePivotTable( row );
		}
	}

	public void endRow( IRowContent row )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.endRow( row );
		}
	}

	public void endList( IListContent list )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.endList( list );
			formulaEngine.endListingContent( list );
		}
	}

	public void endTable( ITableContent table )
	{
		// Like startTable, this is not guarded by the nested-crosstab check, so each pop matches
		// the push that startTable made.
		super.endTable( table );
		formulaEngine.endListingContent( table );
		pivotTableHandlers.pop( );
	}

	public void startList( IListContent list )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startList( list );
			formulaEngine.startListingContent( list );

		}
	}

	public void startListBand( IListBandContent listBand )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startListBand( listBand );
			formulaEngine.startBand( listBand );

		}
	}

	public void endListBand( IListBandContent listBand )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.endListBand( listBand );
		}
	}

	public void startTable( ITableContent table )
	{
		super.startTable( table );
		PivotTableHandler pivotTableHandler = null;
		// A crosstab with pivot export enabled gets the cube's handler if a cube exists, and null
		// otherwise, without listing processing. Any other table starts a formula listing and
		// pushes null.
		if ( ContentUtil.isCrossTable( table )
				&& xlsContext.isEnablePivotTable( ) )
		{
			XlsData cube = xlsLayoutEngine.getCube( );
			if ( cube != null )
			{
				CrossTabInfo crossTabInfo = (CrossTabInfo) cube.getExtensionData( );
				// The generator is created once per cube and reused if it is already set on this
				// cube's info.
				if ( crossTabInfo.getResultViewGenerator( ) == null )
				{
					crossTabInfo.setResultViewGenerator( formulaEngine.getPivotViewGenerator( table,
							crossTabInfo ) );
				}
				pivotTableHandler = crossTabInfo.getPivotTableHandler( );
			}
		}
		else
		{
			formulaEngine.startListingContent( table );
		}
		pivotTableHandlers.push( pivotTableHandler );
		// The table itself is the first content the handler on top visits.
		handlePivotTable( table );
	}

	public void startImage( IImageContent image )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startImage( image );
		}
	}

	public void startForeign( IForeignContent foreign ) throws BirtException
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startForeign( foreign );
			Object rawValue = foreign.getRawValue( );
			// Only charts whose raw value supports live output get chart data; other foreign
			// content gets only the superclass handling.
			if ( ContentUtil.isChart( foreign )
					&& ExcelChartUtil.isLiveChartSupported( rawValue ) )
			{
				IStyle style = foreign.getComputedStyle( );
				HyperlinkDef url = parseHyperLink( foreign );
				XlsData data = xlsLayoutEngine.addChartData( foreign,
						null,
						style,
						url,
						foreign.getBookmark( ) );
				// No chart cell was created, so no extension info is attached.
				if ( data == null )
				{
					return;
				}
				else
				{
					ExtendedItemInfo info = new ExtendedItemInfo( foreign );
					// Charts using embedded data get an info without a generator, but it is still
					// attached below.
					if ( !ExcelChartUtil.isEmbeddedDataUsed( rawValue ) )
					{
						IResultViewGenerator generator = null;
						ExtendedItemDesign design = (ExtendedItemDesign) foreign.getGenerateBy( );
						ExtendedItemHandle handle = (ExtendedItemHandle) design.getHandle( );

						if ( ExcelChartUtil.isPivotChart( rawValue ) )
						{
							// A shared crosstab is preferred and the crosstab view is the
							// fallback; if neither exists, the bindings stay null and are passed
							// on as null.
							CrosstabReportItemHandle crosstab = ContentUtil.getSharedXTab( handle );
							if ( crosstab == null )
							{
								crosstab = ContentUtil.getXtabView( handle );
							}
							CrosstabBindings crosstabBindings = null;
							if ( crosstab != null )
							{
								crosstabBindings = new CrosstabBindings( design.getQuery( ),
										crosstab );

							}
							// Pivot charts get their view from the formula engine's pivot
							// generator, built from the chart content and the bindings found here.
							generator = formulaEngine.getPivotViewGenerator( foreign,
									crosstabBindings );
							info.setCrosstabBindings( crosstabBindings );

						}
						else
						{
							generator = formulaEngine.getExtendedItemResultViewGenerator( foreign,
									ExcelChartUtil.isFormulaSupported( handle ) );
						}
						info.setResultViewGenerator( generator );
						// Inside a crosstab whose cube carries a CrossTabInfo, generation depends
						// on the multiple-sheets flag. That flag is read when canGenerate is
						// called, not now, so a later setIsMultipleSheets still takes effect.
						if ( xlsLayoutEngine.isInXTab( )
								&& xlsLayoutEngine.getCube( ) != null
								&& xlsLayoutEngine.getCube( )
										.getExtensionData( ) instanceof CrossTabInfo )
						{
							final CrossTabInfo crosstabInfo = (CrossTabInfo) xlsLayoutEngine.getCube( ).getExtensionData( );
							generator.setGeneratorCondition( new IViewGeneratorCondition( ) {

								public boolean canGenerate( )
								{
									return crosstabInfo.isMultipleSheets( );
								}
							} );
						}
					}
					data.setExtensionData( info );
				}
			}
		}
	}

	public void startText( ITextContent text )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startText( text );
		}
	}

	public void startLabel( ILabelContent label )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startLabel( label );
			handlePivotTable( label );
		}
	}

	public void startAutoText( IAutoTextContent autoText )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startAutoText( autoText );
		}
	}

	public void endContainer( IContainerContent container )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.endContainer( container );
		}
	}

	public void startContainer( IContainerContent container )
	{
		if ( !xlsLayoutEngine.isInNestedXTab( ) )
		{
			super.startContainer( container );
		}
	}

	public void end( IReportContent report )
	{
		// The formula engine finishes after the layout engine ends the report and before the
		// writer is ended.
		engine.end( report );
		formulaEngine.finish( );
		engine.endWriter( );
	}

	private void handlePivotTable( IContent content )
	{
		// An empty stack means no table is open; a null top means the open table has no pivot
		// handler.
		if ( !pivotTableHandlers.isEmpty( ) )
		{
			PivotTableHandler pivotTableHandler = pivotTableHandlers.peek( );
			if ( pivotTableHandler != null )
			{
				try
				{
					pivotTableHandler.visit( content, null );
				}
				catch ( BirtException e )
				{
					logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
				}
			}
		}
	}
}
