/*
 * Builds a ResultSetView for one report content item, such as a crosstab or grid, unless another
 * generator already supplies the view. finish first collects columns: the content's bindings plus
 * unresolved columns, including the computed columns that formulas introduce. It also collects
 * prepared bindings from formulas and crosstab bindings, and then calls DataSheetIO. If that first
 * pass produces nothing, a plain build from the column list follows. Summary generators that
 * depend on this item register through addReferencingGenerator and add their columns.
 * setReferencedGenerator hands them on to the new source. getResultSetView builds the view lazily
 * by calling finish.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;
import com.obvivio.birt.report.engine.emitter.xls.emitter.CrossTabInfo;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.util.ContentUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;
import com.obvivio.birt.report.engine.emitter.xls.util.DataSheetIO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.ir.GridItemDesign;

public class ExtendedResultViewGenerator implements IResultViewGenerator
{

	private static Logger logger = Logger.getLogger( ExtendedResultViewGenerator.class.getName( ) );

	private IContent content;

	private ResultSetView resultSetView;

	/**
	 * When set, finish builds nothing and getResultSetView takes this generator's view instead.
	 */
	private IResultViewGenerator referencedGenerator;

	/**
	 * Null until a constructor, addReferencingGenerator or finish fills it; finish derives columns
	 * from the content only while it is null.
	 */
	private List<String> columns;

	/**
	 * Summary generators waiting on this one; setReferencedGenerator hands them on and then clears
	 * the list.
	 */
	private List<SummaryTableMappingGenerator> referencingGenerators;

	private XlsContext context;

	private CrossTabInfo crossTabInfo;

	private ItemInfo dataMappingInfo;

	/**
	 * Set once the bindings pass in finish completes, even if it built nothing, so later calls go
	 * straight to the plain build.
	 */
	private boolean isUnresolvedColumnsOutput = false;

	private IViewGeneratorCondition generatorCondition = null;

	/**
	 * Message from the last failed plain build, read through getErrorMessage.
	 */
	private String errorMessage;

	/**
	 * Explicit crosstab bindings; when null, the pivot table handler of the crosstab info supplies
	 * them.
	 */
	private CrosstabBindings crosstabBindings = null;
	
	/**
	 * When false, formulas add no prepared bindings or introduced columns, and the flag is passed
	 * on to DataSheetIO.
	 */
	boolean supportFormula=true;

	public ExtendedResultViewGenerator(
			IContent content, XlsContext context, boolean supportFormula )
	{
		// With no column list, finish later takes columns from the content's bindings.
		this( content, context, null, supportFormula );
	}

	public ExtendedResultViewGenerator(
			IContent content, XlsContext context, List<String> columns, boolean supportFormula )
	{
		this( content, context, columns, null, supportFormula );
	}

	public ExtendedResultViewGenerator( IContent content, XlsContext context,
			List<String> columns, CrossTabInfo crosstabInfo )
	{
		// Formula support defaults to on when crosstab info is given.
		this( content, context, columns, crosstabInfo, true );
	}

	public ExtendedResultViewGenerator( IContent content, XlsContext context,
			List<String> columns, CrossTabInfo crosstabInfo, boolean supportFormula )
	{
		this.content = content;
		this.context = context;
		this.columns = columns;

		referencingGenerators = new ArrayList<SummaryTableMappingGenerator>( );
		this.crossTabInfo = crosstabInfo;
		this.dataMappingInfo = null;
		this.supportFormula = supportFormula;
	}

	public void setItemInfo( ItemInfo info )
	{
		this.dataMappingInfo = info;
	}

	public ItemInfo getItemInfo( )
	{
		return this.dataMappingInfo;
	}

	public void setGeneratorCondition(
			IViewGeneratorCondition generatorCondition )
	{
		this.generatorCondition = generatorCondition;
	}

	/**
	 * Adds the name of each formula's introduced computed column, if it has one; a BirtException
	 * on one formula is logged and the remaining formulas still run.
	 */
	private void addIntroducedBindings( Set<String> unresolvedColumns,
			ItemInfo mappingInfo )
	{
		if ( supportFormula==false)
		    return;
		
		List<Formula> formulas = mappingInfo.getFormulas( );
		for ( Formula formula : formulas )
		{
			IPreparedBinding preparedBinding = formula.getPreparedBinding( );
			IPreparedBinding binding;
			try
			{
				binding = preparedBinding.getIntroducedComputedColumn( );
				if ( binding != null )
				{
					unresolvedColumns.add( binding.getName( ) );
				}
			}
			catch ( BirtException e )
			{
				logger.log( Level.WARNING, e.getMessage( ), e );
			}
		}
	}

	/**
	 * Merges the unresolved columns with the introduced column names through a set, so duplicates
	 * collapse; the result is in HashSet order and is empty without item info.
	 */
	private List<String> getUnresolvedColumns( )
	{
		Set<String> unresolvedColumns = new HashSet<String>( );
		if ( dataMappingInfo != null )
		{
			unresolvedColumns.addAll( dataMappingInfo.getUnresolvedColumns( ) );
		    addIntroducedBindings( unresolvedColumns, dataMappingInfo );			
		}
		
		return new ArrayList<String>(unresolvedColumns);
	}

	public IContent getContent( )
	{
		return this.content;
	}

	/**
	 * Maps binding names to prepared bindings: each formula under its own name plus its introduced
	 * computed column, then the crosstab bindings, which overwrite any entry with the same name
	 * because putAll runs last.
	 */
	private Map<String, IPreparedBinding> getPreparedBindings(
			ResultSetView resultSet )
	{
		Map<String, IPreparedBinding> preparedBindings = new HashMap<String, IPreparedBinding>( );
		
		// Without formula support the map stays empty, even when crosstab bindings exist.
		if ( supportFormula==false)
			return preparedBindings;
		
		if ( dataMappingInfo != null )
		{
			List<Formula> formulas = dataMappingInfo.getFormulas( );
			for ( Formula formula : formulas )
			{
				IPreparedBinding preparedBinding = formula.getPreparedBinding( );
				String name = formula.getName( );
				preparedBindings.put( name, preparedBinding );

				try
				{
					IPreparedBinding binding = preparedBinding.getIntroducedComputedColumn( );
					if ( binding != null )
					{
						preparedBindings.put( binding.getName( ), binding );
					}
				}
				catch ( BirtException e )
				{
					logger.log( Level.WARNING, e.getMessage( ), e );
				}
			}
		}

		// Explicit bindings take precedence over the pivot table handler's, as in
		// getCrosstabBindings.
		CrosstabBindings bindings = this.crosstabBindings;
		if ( bindings == null && this.crossTabInfo != null )
		{
			bindings = this.crossTabInfo.getPivotTableHandler( )
					.getCrosstabBindings( );
		}
		if ( bindings != null )
		{
			try
			{
				preparedBindings.putAll( bindings.getPreparedBindings( ) );				
			}
			catch ( BirtException e )
			{
				logger.log( Level.WARNING, e.getMessage( ), e );
			}
		}

		return preparedBindings;
	}

	/**
	 * Builds the view only when its condition allows it, no other generator supplies it and the
	 * crosstab is not split over multiple sheets; a failed first build leaves the view null and
	 * returns.
	 */
	public void finish( )
	{
		// A refused condition stops the build.
		if (generatorCondition != null)
		{
			if ( !generatorCondition.canGenerate( ))
			{
				return;
			}
		}
		//if has dependence or has generated or multiple sheet
		if ( referencedGenerator != null 
				|| resultSetView != null 
				|| ( crossTabInfo != null && crossTabInfo.isMultipleSheets( ) ) )
		{
			return;
		}
		

		List<String> unresolvedColumns = getUnresolvedColumns( );

		if ( !isUnresolvedColumnsOutput )
		{
			Map<String, IPreparedBinding> preparedBindings = getPreparedBindings( resultSetView );
			// With neither unresolved columns nor prepared bindings, this pass builds nothing and
			// the plain build below takes over.
			if ( !unresolvedColumns.isEmpty( )
					|| !preparedBindings.isEmpty( ) )
			{
				try
				{
					// A list already given by a constructor or by referencing generators is used
					// as it is, without adding the unresolved columns.
					if ( this.columns == null )
					{
						this.columns = ContentUtil.getBindings( this.content );
						// Example: content bindings [a, b] with unresolved [b, c] give the columns
						// [a, b, c].
						for ( String unResolvedColumn : unresolvedColumns )
						{
							if ( !this.columns.contains( unResolvedColumn ))
							{
								this.columns.add( unResolvedColumn );
							}
						}
					}
					this.resultSetView = DataSheetIO.getResultView( this.content,
							this.context, this.columns, this.resultSetView, preparedBindings, supportFormula, true );					
				}
				catch ( Exception e )
				{
					logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
					// Returning here leaves isUnresolvedColumnsOutput false, so the next call to
					// finish retries this pass.
					return;
				}
			}	
			isUnresolvedColumnsOutput = true;
		}
		
		if ( this.resultSetView == null )
		{
			//ignore grid item without any unresolved columns
			if (this.content.getGenerateBy() instanceof GridItemDesign && referencingGenerators.isEmpty())
			{
				// A grid still gets a view when summary generators are waiting on it.
				return;
			}

			try
			{
				// The plain build passes no prepared bindings; on failure the view stays null and
				// the message is kept.
				this.resultSetView = DataSheetIO.getResultView( this.content,
						this.context, this.columns );
			}
			catch ( Exception e )
			{
				errorMessage = e.getLocalizedMessage( );
				logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
			}
		}
	}

	/**
	 * Hands waiting summary generators on to the new source and drops them; afterwards finish
	 * builds nothing here.
	 */
	public void setReferencedGenerator( IResultViewGenerator generator )
	{
		this.referencedGenerator = generator;
		for ( SummaryTableMappingGenerator refGenerator : referencingGenerators )
		{
			refGenerator.setReferencedGenerator( generator );
		}
		referencingGenerators.clear( );
	}
	
	/**
	 * Appends without removing duplicates; a generator made without an item of its own (a grid's)
	 * starts from an empty one.
	 */
	void mergeItem( ItemInfo extraItem )
	{
		if ( extraItem == null )
			return;
		if ( dataMappingInfo == null )
			dataMappingInfo = new ItemInfo( new ArrayList<Formula>( ) );
		dataMappingInfo.formulas.addAll( extraItem.formulas );
		dataMappingInfo.unresolvedColumns.addAll( extraItem.unresolvedColumns );
	}

	/**
	 * Appends the generator's unresolved columns, keeping duplicates and creating the list if
	 * needed; once the list exists, finish no longer adds the content's own bindings.
	 */
	public void addReferencingGenerator(
			SummaryTableMappingGenerator generator )
	{
		referencingGenerators.add( generator );
		List<String> unresolvedColumns = generator.getMappingInfo( ).getUnresolvedColumns( );
		if ( columns == null )
		{
			columns = new ArrayList<String>( unresolvedColumns.size( ) );
		}
		this.columns.addAll( unresolvedColumns );
	}

	/**
	 * Prefers the referenced generator's view, then builds lazily; the result can still be null if
	 * finish declines or fails.
	 */
	public ResultSetView getResultSetView( )
	{
		if ( resultSetView == null && referencedGenerator != null )
		{
			resultSetView = referencedGenerator.getResultSetView( );
		}
		if (resultSetView == null)
		{
			finish();
		}
		return resultSetView;
	}

	public String getErrorMessage( )
	{
		return errorMessage;
	}

	public CrosstabBindings getCrosstabBindings( )
	{
		if ( this.crosstabBindings != null )
		{
			return this.crosstabBindings;
		}
		if ( this.crossTabInfo != null )
		{
			return this.crossTabInfo.getPivotTableHandler( )
					.getCrosstabBindings( );
		}
		return null;
	}

	public void setCrosstabBindings( CrosstabBindings crosstabBindings )
	{
		this.crosstabBindings = crosstabBindings;
	}
	
	/**
	 * True when the referenced generator is not an extended one, when a referenced extended
	 * generator will generate, or when this item is not a crosstab split over multiple sheets.
	 */
	public boolean willGenerate()
	{
		if (this.referencedGenerator != null && !(this.referencedGenerator instanceof ExtendedResultViewGenerator))
			return true;
		
		ExtendedResultViewGenerator extendedGenerator = (ExtendedResultViewGenerator)this.referencedGenerator;
		if (extendedGenerator != null && extendedGenerator.willGenerate(  ))
			return true;
		
		return crossTabInfo == null || !crossTabInfo.isMultipleSheets( );
	}
}
