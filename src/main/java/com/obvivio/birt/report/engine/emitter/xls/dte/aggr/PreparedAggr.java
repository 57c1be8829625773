package com.obvivio.birt.report.engine.emitter.xls.dte.aggr;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetViewUtil;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;
import com.obvivio.birt.report.engine.emitter.xls.dte.bre.PreparedBreBinding;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.aggregation.AggregationManager;
import org.eclipse.birt.data.engine.api.aggregation.IAggrFunction;
import org.eclipse.birt.data.engine.api.aggregation.IParameterDefn;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Prepares one aggregation binding of a query for Excel output, turning it into a worksheet
 * formula over the cells of the binding it aggregates, or returning null when no formula can be
 * produced.
 */
public class PreparedAggr implements IPreparedBinding {

	private static Logger logger = Logger
			.getLogger( PreparedAggr.class.getName( ) );

	/**
	 * The original binding instance.
	 */
	private IBinding aggrBinding;

	/**
	 * The query definition instance which contains above aggrBinding.
	 */
	private IBaseQueryDefinition qd;

	/**
	 * The introduced computed column instance. If the binding's first argument
	 * is not a plain binding reference but a convertible BRE(Best Row
	 * Expression), a computed column will be introduced in prepare phase.
	 */
	private IPreparedBinding introducedComputedColumn;

	/**
	 * Constructs a prepared data aggregation implementation for any Data
	 * Aggregation Function definition; it will introduce a computed column if
	 * the binding's first argument is a convertible BRE expression.
	 * 
	 */
	public PreparedAggr( IBinding aggrBinding, IBaseQueryDefinition qd )
			throws BirtException {
		assert aggrBinding != null && aggrBinding.getAggrFunction( ) != null
				&& qd != null;

		this.aggrBinding = aggrBinding;
		this.qd = qd;

		// Runs last so that getFirstArgument sees the binding and qd is ready for the computed
		// column it may create.
		prepareIntroducedComputedColumn( );
	}

	/**
	 * 
	 * Note: we cannot convert aggregation functions on data field whose data
	 * type is string to Excel functions. Eg: Min(string) cannot be converted to
	 * MIN(range) ; Max(string) cannot be converted to "MAX(range)"
	 */
	public IExcelFormula getExcelFormula( ResultSetView view, long rowId )
			throws BirtException {

		final String aggrFuncName = aggrBinding.getAggrFunction( );

		// MIN and MAX on string data have no Excel equivalent, so no formula is made and the
		// caller keeps the computed value.
		if ( ( aggrFuncName.equals( "MAX" ) || aggrFuncName.equals( "MIN" ) )
				&& aggrBinding.getDataType( ) == DataType.STRING_TYPE ) {
			return null;
		}

		final IAggrFunction af = AggregationManager.getInstance( )
				.getAggregation( aggrFuncName );
		if ( af == null ) {
			logger.warning( "Unsupported aggregation function:\"" //$NON-NLS-1$
					+ aggrFuncName + "\"" ); //$NON-NLS-1$
			return null;
		}

		String groupName = null;

		if ( aggrBinding.getAggregatOns( ) != null
				&& aggrBinding.getAggregatOns( ).size( ) > 0 ) {
			groupName = (String) aggrBinding.getAggregatOns( ).get( 0 );
		}
		// Gives -1 when the aggregation names no group (the whole result set) and -2 when the
		// named group is not found; -2 is only logged, and processing goes on with that level.
		final int groupLevel = getGroupLevel( groupName );
		if ( groupLevel < -1 ) {
			logger.warning( "Inexistent group:\"" + groupName + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// here, we should firstly obtain the binding name which drives the
		// cell range of this binding.
		final String columnNameOfCellRange = getColumnNameOfCellRange( );
		if ( columnNameOfCellRange == null ) {
			logger.warning( "Aggregation binding :\"" //$NON-NLS-1$
					+ aggrBinding.getBindingName( )
					+ "\" " //$NON-NLS-1$
					+ "does not operate on any other binding" ); //$NON-NLS-1$
			return null;
		}

		// here, we should then obtain the dependent group of that binding
		final String dependentGroupName = getDependentGroupName( groupName,
				columnNameOfCellRange );
		final int dependentGroupLevel = getGroupLevel( dependentGroupName );
		if ( dependentGroupLevel < -1 ) {
			logger.warning( "Inexistent group:\"" + dependentGroupName + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The range is made dynamic or fixed according to the aggregation function, and the same
		// choice is passed on to data-field parameter ranges.
		final boolean isDynamicCellRange = Utils.isDynamicCellRange( af );
		// here, we should obtain cell range, rather the next available cell's
		// excel formula
		final String cellRange = ResultSetViewUtil.getRange( view, rowId,
				columnNameOfCellRange, groupLevel, dependentGroupLevel,
				isDynamicCellRange );
		if ( cellRange == null ) {
			logger.warning("Failed to get cell range of aggregation binding :\""   //$NON-NLS-1$
					+ aggrBinding.getBindingName( ) + "\"" );		 //$NON-NLS-1$
			return null;
		}

		final ExcelFormulaHint hint = new ExcelFormulaHint( aggrFuncName,
				cellRange );
		if ( completeExcelFormulaHint( hint, af, columnNameOfCellRange, view,
				rowId, groupLevel, dependentGroupLevel, isDynamicCellRange ) ) {
			return ExcelFormulaCreator.create( hint );
		}

		return null;
	}

	/**
	 * Finds the group that the cell-range binding is itself aggregated on, following binding
	 * references in its expression when it names no group directly. Returns null when the binding
	 * is missing, when it refers back to the cell-range column, or when referenced bindings
	 * disagree on the group.
	 */
	private String getDependentGroupName( String groupName,
			String columnNameOfCellRange ) throws DataException {
		final IBinding dependentBinding = (IBinding) qd.getBindings( )
				.get( columnNameOfCellRange );
		if ( dependentBinding == null ) {
			logger.warning(	"Aggregation binding :\""	//$NON-NLS-1$
							+ aggrBinding.getBindingName( )
							+ "\""	//$NON-NLS-1$
							+ " on Group :\"" + groupName + "is invalid" );	 //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}

		String dependentGroupName = null;
		if ( dependentBinding.getAggregatOns( ) != null
				&& dependentBinding.getAggregatOns( ).size( ) > 0 ) {
			dependentGroupName = (String) dependentBinding.getAggregatOns( )
					.get( 0 );
		}

		// Without its own aggregate-on group, the binding takes its group from the bindings its
		// script refers to, and all of them must resolve to the same name.
		if ( dependentGroupName == null ) {
			// Continue to retrieve dependent group from arguments
			IBaseExpression expr = dependentBinding.getExpression( );
			if ( expr instanceof ScriptExpression ) {
				ScriptExpression scriptExpr = (ScriptExpression) expr;
				// References are taken from both the data-set row and the row indicator forms;
				// duplicates merge because they are collected in a set.
				for ( Object bindingRef : getBindingReferences( scriptExpr.getText( ) ) ) {
					String bindingRefName = null;
					if ( bindingRef instanceof IColumnBinding ) {
						bindingRefName = ( (IColumnBinding) bindingRef ).getResultSetColumnName( );
						if ( columnNameOfCellRange.equals( bindingRefName ) ) {
							// Ignore columnNameOfCellRange to avoid dead loop.
							return null;
						}
						// Recursive call; the self-reference check above stops only a direct loop
						// back to the starting column.
						String referencedGroupName = getDependentGroupName( groupName, bindingRefName );
						if ( dependentGroupName != null
								&& !dependentGroupName.equals( referencedGroupName ) ) {
							// Pass null value to ensure formula is not needed to be generated
							return null;
						}
						dependentGroupName = referencedGroupName;
					}
				}
			}
		}

		return dependentGroupName;
	}

	/**
	 * Fills the hint with the current cell for running aggregations and with the remaining
	 * argument values. Returns false when an argument cannot be matched to a parameter definition
	 * or a data-field argument is not a plain binding reference.
	 */
	private boolean completeExcelFormulaHint( ExcelFormulaHint hint,
			IAggrFunction af, String columnNameOfCellRange, ResultSetView view,
			long rowId, int groupLevel, int dependentGroupLevel,
			boolean isDynamicCellRange ) throws BirtException {
		assert hint != null && af != null;

		if ( af.getType( ) == IAggrFunction.RUNNING_AGGR ) {
			final String currentCell = ResultSetViewUtil.getCell( view, rowId,
					columnNameOfCellRange );

			hint.setCurrentCell( currentCell );
		}

		Object[] paramValues = null;
		List<IScriptExpression> arguments = (List<IScriptExpression>) aggrBinding.getArguments( );

		// Getting binding real expression whose type is IScriptExpression, and
		// should be regarded as one of arguments.
		final boolean includeFirstArgument = aggrBinding.getExpression( ) instanceof IScriptExpression;
		// When the binding has its own expression, every argument is a parameter. Otherwise
		// argument 0 is the aggregated expression and is skipped, so a single argument leaves
		// paramValues null.
		if ( arguments != null
				&& ( includeFirstArgument || arguments.size( ) > 1 ) ) {
			// Escape this argument since it is binding real expression, will
			// use columnNameOfCellRange instead.
			final int escapeArgCount = includeFirstArgument ? 0 : 1;

			paramValues = new Object[arguments.size( ) - escapeArgCount];
			for ( int i = escapeArgCount; i < arguments.size( ); i++ ) {
				// Parameter definition 0 describes the aggregated expression, so arguments map to
				// definitions offset by one. Example: with an expression present, argument 0 uses
				// definition 1; without one, argument 1 uses definition 1.
				final int pdIndex = includeFirstArgument ? i + 1 : i;

				final IParameterDefn pd = getParamDefn( pdIndex, af );
				if ( pd == null ) {
					logger
							.warning( "Aggregation binding :\"" //$NON-NLS-1$
									+ aggrBinding.getBindingName( )
									+ "\" "	//$NON-NLS-1$
									+ "has invalid argument sequence" ); //$NON-NLS-1$
					return false;
				}

				// Data-field parameters become cell ranges built like the main range; other
				// parameters pass their script text unchanged.
				if ( pd.isDataField( ) ) {
					if ( arguments.get( i ) == null )
					{
						paramValues[i - escapeArgCount] = null;
					}
					else
					{
						final String paramBinding = ExpressionUtil.getColumnBindingName( arguments.get( i ).getText( ) );
						if ( paramBinding == null )
						{
							logger.warning( "Aggregation binding :\"" //$NON-NLS-1$
									+ aggrBinding.getBindingName( )
									+ "\" "	//$NON-NLS-1$
									+ "has invalid binding argument" ); //$NON-NLS-1$
							return false;
						}

						paramValues[i - escapeArgCount] = ResultSetViewUtil.getRange( view,
								rowId,
								paramBinding,
								groupLevel,
								dependentGroupLevel,
								isDynamicCellRange );
					}
				} else {
					paramValues[i - escapeArgCount] = arguments.get( i ) == null ? null : arguments.get( i ).getText( );
				}
			}
		}

		hint.setParameterValues( paramValues );

		return true;
	}

	/**
	 * @param index
	 * @return returns data parameter definition of given index if it's valid,
	 *         otherwise returns null.
	 */
	private static IParameterDefn getParamDefn( int index, IAggrFunction af ) {
		// Index 0 is reserved for the aggregated expression, so callers always pass 1 or more.
		assert index >= 1 && af != null;

		final IParameterDefn[] paramDefns = af.getParameterDefn( );
		if ( paramDefns != null && index < paramDefns.length ) {
			// here paramDefn[0] is expression, so we should skip it.
			return paramDefns[index];
		}

		return null;
	}

	/**
	 * Returns the index of the named group, -1 if no group name is given and
	 * -2 if the group does not exist.
	 */
	private int getGroupLevel( String groupName ) {
		if ( groupName == null ) {
			return -1;
		}

		final List<IGroupDefinition> groups = qd.getGroups( );
		if ( groups != null ) {
			for ( int i = 0; i < groups.size( ); i++ ) {
				if ( groups.get( i ).getName( ).equals( groupName ) ) {
					return i;
				}
			}
		}

		return -2;
	}

	/**
	 * Lists the one binding referenced by the first argument, or an empty array when the function
	 * is unknown or the argument is not a plain binding reference.
	 */
	public String[] getReferenceBindingNames( ) throws BirtException {
		final String aggrFuncName = aggrBinding.getAggrFunction( );
		final IAggrFunction af = AggregationManager.getInstance( )
				.getAggregation( aggrFuncName );
		if ( af == null ) {
			logger.warning( "Unsupported aggregation function:\"" //$NON-NLS-1$
					+ aggrFuncName + "\"" ); //$NON-NLS-1$
			return new String[0];
		}

		String columnNameOfCellRange = null;
		IScriptExpression se = getFirstArgument( );
		if ( se != null ) {
			columnNameOfCellRange = ExpressionUtil.getColumnBindingName( se
					.getText( ) );
		}

		return columnNameOfCellRange == null
				? new String[0]
				: new String[]{columnNameOfCellRange};
	}

	public IPreparedBinding getIntroducedComputedColumn( ) throws BirtException {
		return introducedComputedColumn;
	}

	public String getName( ) throws BirtException {
		return aggrBinding.getBindingName( );
	}

	/**
	 * @return the binding's script expression, or else its first argument,
	 *         or null if there is none.
	 * @throws DataException
	 */
	private IScriptExpression getFirstArgument( ) throws DataException {
		IScriptExpression result = null;
		if ( aggrBinding.getExpression( ) instanceof IScriptExpression ) {
			result = (IScriptExpression) aggrBinding.getExpression( );
		}
		else if ( aggrBinding.getArguments( ) != null
				&& aggrBinding.getArguments( ).size( ) > 0 ) {
			result = (IScriptExpression) aggrBinding.getArguments( ).get( 0 );
		}
		return result;
	}

	/**
	 * A computed column is introduced only when the first argument is not a plain binding
	 * reference but is a BRE expression that can itself be converted to a formula.
	 */
	private void prepareIntroducedComputedColumn( ) throws BirtException {
		IScriptExpression se = getFirstArgument( );
		if ( se != null ) {
			String columnNameOfCellRange = ExpressionUtil.getColumnBindingName( se
					.getText( ) );
			if ( columnNameOfCellRange == null ) {
				// here we will check whether the first argument is a BRE
				// expression, if yes, we will introduce a computed column for it.
				String breExpr = Utils.getBreExpressionText( se );
				if ( breExpr != null ) {
					// The BRE text is used both as the name and as the expression of the new
					// column, so that column's name is what later bounds the cell range.
					PreparedBreBinding pb = new PreparedBreBinding( breExpr, breExpr, null, qd );
					if (pb.isFormulaConvertable()) {
						this.introducedComputedColumn  = pb;
					}
				}
			}
		}
	}

	private String getColumnNameOfCellRange( ) throws BirtException {
		String columnNameOfCellRange = null;
		// null introduced computed column represents aggregation operates on a
		// normal binding or *(Count(*)).
		if ( introducedComputedColumn != null ) {
			columnNameOfCellRange = introducedComputedColumn.getName( );
		}
		else {
			IScriptExpression se = getFirstArgument( );
			if ( se != null ) {
				columnNameOfCellRange = ExpressionUtil.getColumnBindingName( se
						.getText( ) );
			}
		}
		return columnNameOfCellRange;
	}

	public IBinding getOriginalBinding( ) throws BirtException {
		return aggrBinding;
	}
	
	/**
	 * Collects column references of both row forms; an extraction failure is ignored, and a partly
	 * filled or empty set is returned.
	 */
	private static HashSet<Object> getBindingReferences(String expression) {
		HashSet<Object> result = new HashSet<Object>();
		try {
			result.addAll(ExpressionUtil.extractColumnExpressions(expression,
					ExpressionUtil.DATASET_ROW_INDICATOR));
			result.addAll(ExpressionUtil.extractColumnExpressions(expression,
					ExpressionUtil.ROW_INDICATOR));
		} catch (BirtException e) {
			// It shall not be executed.
		}
		return result;
	}

}
