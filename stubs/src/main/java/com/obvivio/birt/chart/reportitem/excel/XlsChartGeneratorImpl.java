/* Replacement, written for this project, of the outside chart-to-spreadsheet API: the XlsChartGenerator of one chart item, read from its BIRT chart model (the spreadsheet side is the com.f1j chart stand-in). */
package com.obvivio.birt.chart.reportitem.excel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.f1j.ss.BookModel;
import com.f1j.ss.ChartGraphic;
import com.f1j.ss.Range;
import com.f1j.ss.Sheet;
import com.f1j.ss.pivot.Area;
import com.f1j.ss.pivot.BaseFieldSettings;
import com.f1j.ss.pivot.DataSourceInfo;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeDef;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.pivot.SummaryFieldSettings;
import com.f1j.util.F1Exception;
import com.ibm.icu.util.ULocale;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.FormatSpecifier;
import org.eclipse.birt.chart.model.attribute.JavaDateFormatSpecifier;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;

/**
 * The spreadsheet form of one chart item. It reads the item's chart model: the chart type and
 * title, the category of the base series definition and one value series per series of the
 * orthogonal series definitions. Each of them reads one binding, named by its query expression
 * (<code>row["x"]</code> on rows, <code>data["x"]</code> on a cube); the data sheet holds a
 * column of that name.
 */
public class XlsChartGeneratorImpl implements XlsChartGenerator
{

	/** A reference to a binding of the chart's rows or cube: row["x"], data["x"]. */
	private static final Pattern BINDING = Pattern
			.compile( "\\b(?:row|data)\\s*\\[\\s*[\"']([^\"']+)[\"']\\s*\\]" ); //$NON-NLS-1$

	private final ExtendedItemHandle handle;

	private final ULocale locale;

	private ExcelChartHelper helper;

	/**
	 * @param handle
	 *            the chart item
	 * @param locale
	 *            the locale of the render, for date formats
	 */
	public XlsChartGeneratorImpl( ExtendedItemHandle handle, ULocale locale )
	{
		this.handle = handle;
		this.locale = locale;
	}

	public Set<String> getUsedBindings( ) throws BirtException
	{
		Set<String> bindings = new LinkedHashSet<String>( );
		Chart chart = ChartItemUtil.getChartFromHandle( handle );
		if ( chart == null )
		{
			return bindings;
		}
		List<SeriesDefinition> definitions = new ArrayList<SeriesDefinition>( ChartUtil
				.getBaseSeriesDefinitions( chart ) );
		definitions.addAll( ChartUtil.getAllOrthogonalSeriesDefinitions( chart ) );
		for ( SeriesDefinition sd : definitions )
		{
			addBindings( bindings, sd.getQuery( ) );
			for ( Series series : sd.getSeries( ) )
			{
				for ( Query query : series.getDataDefinition( ) )
				{
					addBindings( bindings, query );
				}
			}
		}
		return bindings;
	}

	/**
	 * The chart has no rows of its own to be written to a data sheet: no data set, cube or
	 * container holds its bindings (it shows the data kept in its model).
	 */
	public boolean isEmbeddedDataUsed( )
	{
		return ChartItemUtil.getBindingHolder( handle ) == null;
	}

	/**
	 * The chart reads a cube: its own, or that of the crosstab or item whose data it uses.
	 */
	public boolean isPivotChart( )
	{
		return ChartCubeUtil.getBindingCube( handle ) != null;
	}

	public void setUp( ExcelChartHelper helper ) throws F1Exception, BirtException
	{
		this.helper = helper;
	}

	/**
	 * A pivot chart needs a category to lay out as the pivot's rows and at least one value.
	 */
	public boolean isPivotSupported( ) throws F1Exception, BirtException
	{
		Chart chart = ChartItemUtil.getChartFromHandle( handle );
		return isPivotChart( ) && chart != null && getCategoryBinding( chart ) != null
				&& !getValueSeries( chart ).isEmpty( );
	}

	public void formatExcelChart( ChartGraphic graphic, ExcelChartResultSet resultSet )
			throws F1Exception, BirtException
	{
		Chart chart = formatChart( graphic, ChartItemUtil.getChartFromHandle( handle ) );
		// Without a result set (a pivot chart, or data kept in the chart) the series come from
		// elsewhere; with no rows there is nothing to show.
		if ( chart == null || resultSet == null || resultSet.getRowCount( ) == 0 )
		{
			return;
		}
		String categoryBinding = getCategoryBinding( chart );
		SeriesDefinition categoryDefinition = getCategoryDefinition( chart );
		List<long[]> groups = getGroups( categoryDefinition, resultSet );
		String categories = categoryBinding == null ? null : getDataRange( resultSet,
				categoryBinding, groups );
		for ( Series series : getValueSeries( chart ) )
		{
			String binding = getBinding( series );
			Object name = series.getSeriesIdentifier( );
			// Grouped categories show the group's aggregate, which the chart's query binds under
			// a name of its own.
			String column = groups == null ? binding : ChartUtil.generateBindingNameOfValueSeries(
					series.getDataDefinition( ).get( 0 ), (SeriesDefinition) series.eContainer( ),
					categoryDefinition );
			graphic.addSeries( name == null || name.toString( ).length( ) == 0 ? binding
					: name.toString( ), getDataRange( resultSet, column, groups ), categories );
		}
	}

	/**
	 * @return the first and last rows of each category group, or null when the categories are
	 *         not grouped (the chart's query groups them at its outermost level)
	 */
	private static List<long[]> getGroups( SeriesDefinition category,
			ExcelChartResultSet resultSet )
	{
		if ( category == null || category.getGrouping( ) == null
				|| !category.getGrouping( ).isEnabled( ) )
		{
			return null;
		}
		List<long[]> groups = new ArrayList<long[]>( );
		for ( long row = 0; row < resultSet.getRowCount( ); )
		{
			long[] group = resultSet.getGroupBreaks( row, 0 );
			if ( group == null )
			{
				return null;
			}
			groups.add( group );
			row = group[1] + 1;
		}
		return groups;
	}

	/**
	 * @return the binding's whole column, or, with groups, the union of its cell on the first
	 *         row of each group: (DS1!$A$2,DS1!$A$7)
	 */
	private static String getDataRange( ExcelChartResultSet resultSet, String binding,
			List<long[]> groups )
	{
		if ( groups == null )
		{
			return resultSet.getDataRange( binding );
		}
		StringBuilder union = new StringBuilder( );
		for ( long[] group : groups )
		{
			union.append( union.length( ) == 0 ? '(' : ',' ).append(
					resultSet.getDataRange( binding, group[0], group[0] ) );
		}
		return union.append( ')' ).toString( );
	}

	public void formatEmptyChart( ChartGraphic graphic ) throws F1Exception, BirtException
	{
		formatChart( graphic, ChartItemUtil.getChartFromHandle( handle ) );
	}

	/**
	 * Sets what the chart shows without data: type, title and the format of the categories.
	 */
	private Chart formatChart( ChartGraphic graphic, Chart chart )
	{
		if ( chart == null )
		{
			return null;
		}
		String type = chart.getType( );
		if ( chart.getSubType( ) != null )
		{
			type += " (" + chart.getSubType( ) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		graphic.setChartType( type );
		if ( chart.getTitle( ) != null && chart.getTitle( ).isVisible( ) )
		{
			graphic.setTitle( chart.getTitle( ).getLabel( ).getCaption( ).getValue( ) );
		}
		FormatSpecifier format = getCategoryDefinition( chart ) == null ? null
				: getCategoryDefinition( chart ).getFormatSpecifier( );
		if ( helper != null && format instanceof JavaDateFormatSpecifier )
		{
			graphic.setCategoryFormat( helper.localizeDateTimeFormat(
					( (JavaDateFormatSpecifier) format ).getPattern( ), locale ) );
		}
		return chart;
	}

	/**
	 * Lays out, at the top left of the pivot sheet, a pivot table of the data range: the
	 * chart's category as row field and its values as data fields, summarised as the chart
	 * groups its categories (a sum unless it says otherwise).
	 */
	public PivotRange generatePivotRange( ExtendedItemHandle handle, BookModel book,
			Sheet pivotSheet, Range dataRange ) throws F1Exception, BirtException
	{
		Chart chart = ChartItemUtil.getChartFromHandle( handle );
		book.setActiveCell( 0, 0 );
		PivotRangeModel model = book.getPivotRangeModel( );
		PivotRangeDef def = model.getPivotRangeDef( );
		DataSourceInfo source = def.getDataSourceInfo( );
		source.setType( DataSourceInfo.EType.eList );
		source.setList( dataRange );
		def.setLocation( pivotSheet, 0, 0 );
		def.setLocationType( PivotRangeDef.ELocationType.eExistingSheet );
		PivotRange pivot = model.applyPivotRangeDef( def );

		String categoryBinding = getCategoryBinding( chart );
		Field category = pivot.getField( categoryBinding );
		if ( category != null )
		{
			Area rows = pivot.getArea( PivotRange.EArea.row );
			for ( String level : getHigherLevels( handle, categoryBinding ) )
			{
				Field field = pivot.getField( level );
				if ( field != null )
				{
					rows.addField( field );
				}
			}
			rows.addField( category );
		}
		BaseFieldSettings.EFunctionType function = getFunction( getCategoryDefinition( chart ) );
		Area data = pivot.getArea( PivotRange.EArea.data );
		for ( Series series : getValueSeries( chart ) )
		{
			Field value = pivot.getField( getBinding( series ) );
			if ( value != null )
			{
				data.addField( value );
				// The data area holds its own copy of the field, with the summary settings.
				value = data.getField( data.getFieldCount( ) - 1 );
				SummaryFieldSettings settings = value.getSummaryFieldSettings( );
				settings.setFunction( function );
				value.setSummaryFieldSettings( settings );
			}
		}
		pivot.rebuild( );
		return pivot;
	}

	/**
	 * @return the data sheet columns of the levels above the cube level that the binding reads,
	 *         outermost first: the binding of such a level, or "dimension/level" where none
	 *         reads it
	 */
	private static List<String> getHigherLevels( ExtendedItemHandle handle, String binding )
			throws BirtException
	{
		List<String> levels = new ArrayList<String>( );
		ReportItemHandle holder = ChartItemUtil.getBindingHolder( handle );
		ComputedColumnHandle column = holder.findColumnBinding( binding );
		if ( column == null || column.getExpression( ) == null )
		{
			return levels;
		}
		for ( IDimLevel level : ExpressionUtil.getReferencedDimLevel( column.getExpression( ) ) )
		{
			String dimension = level.getDimensionName( );
			HierarchyHandle hierarchy = ChartCubeUtil.getBindingCube( handle ).getDimension(
					dimension ).getDefaultHierarchy( );
			for ( int i = 0; i < hierarchy.getLevelCount( )
					&& !hierarchy.getLevel( i ).getName( ).equals( level.getLevelName( ) ); i++ )
			{
				String name = hierarchy.getLevel( i ).getName( );
				ComputedColumnHandle levelBinding = ChartCubeUtil.findLevelBinding( holder,
						dimension, name );
				levels.add( levelBinding != null ? levelBinding.getName( ) : dimension + "/" //$NON-NLS-1$
						+ name );
			}
		}
		return levels;
	}

	/**
	 * @return the pivot function matching the aggregation of the chart's category grouping
	 */
	private static BaseFieldSettings.EFunctionType getFunction( SeriesDefinition category )
	{
		SeriesGrouping grouping = category == null ? null : category.getGrouping( );
		String aggregate = grouping != null && grouping.isEnabled( ) ? grouping
				.getAggregateExpression( ) : null;
		if ( "Average".equalsIgnoreCase( aggregate ) ) //$NON-NLS-1$
		{
			return BaseFieldSettings.EFunctionType.eAverage;
		}
		if ( "Count".equalsIgnoreCase( aggregate ) ) //$NON-NLS-1$
		{
			return BaseFieldSettings.EFunctionType.eCount;
		}
		if ( "Max".equalsIgnoreCase( aggregate ) ) //$NON-NLS-1$
		{
			return BaseFieldSettings.EFunctionType.eMax;
		}
		if ( "Min".equalsIgnoreCase( aggregate ) ) //$NON-NLS-1$
		{
			return BaseFieldSettings.EFunctionType.eMin;
		}
		return BaseFieldSettings.EFunctionType.eSum;
	}

	private static SeriesDefinition getCategoryDefinition( Chart chart )
	{
		List<SeriesDefinition> base = ChartUtil.getBaseSeriesDefinitions( chart );
		return base.isEmpty( ) ? null : base.get( 0 );
	}

	/**
	 * @return the binding the categories read, or null
	 */
	private static String getCategoryBinding( Chart chart )
	{
		SeriesDefinition category = getCategoryDefinition( chart );
		if ( category == null || category.getSeries( ).isEmpty( ) )
		{
			return null;
		}
		return getBinding( category.getSeries( ).get( 0 ) );
	}

	/**
	 * @return the value series that read a binding, in the order of the chart's axes
	 */
	private static List<Series> getValueSeries( Chart chart )
	{
		List<Series> values = new ArrayList<Series>( );
		for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( chart ) )
		{
			for ( Series series : sd.getSeries( ) )
			{
				if ( getBinding( series ) != null )
				{
					values.add( series );
				}
			}
		}
		return values;
	}

	/**
	 * @return the binding the series' first data definition reads, or null
	 */
	private static String getBinding( Series series )
	{
		if ( series.getDataDefinition( ).isEmpty( ) )
		{
			return null;
		}
		Set<String> bindings = new LinkedHashSet<String>( );
		addBindings( bindings, series.getDataDefinition( ).get( 0 ) );
		return bindings.isEmpty( ) ? null : bindings.iterator( ).next( );
	}

	private static void addBindings( Set<String> bindings, Query query )
	{
		if ( query == null || query.getDefinition( ) == null )
		{
			return;
		}
		Matcher matcher = BINDING.matcher( query.getDefinition( ) );
		while ( matcher.find( ) )
		{
			bindings.add( matcher.group( 1 ) );
		}
	}
}
