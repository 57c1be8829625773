/*
 * Checks how a merged date binding joins the date parts of a fact row into one date, and the Excel
 * formula it writes for that. The binding helper builds a crosstab design with the time dimension
 * "Date" on its row axis and gets the binding from CrosstabBindings. The value helper feeds it one
 * row through a navigator backed by a map. The date helper builds the expected Date.
 */
package com.obvivio.birt.report.engine.emitter.xls.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;
import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.DataSheetResultSetView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabExtendedItemFactory;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.IDesignEngineFactory;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.TabularCubeHandle;
import org.eclipse.birt.report.model.api.olap.TabularDimensionHandle;
import org.eclipse.birt.report.model.api.olap.TabularLevelHandle;
import org.junit.Test;

import com.ibm.icu.util.ULocale;

/**
 * The date a merged date binding joins from the date-part columns of a fact row. The binding is
 * made by CrosstabBindings for a real crosstab whose row axis shows the time dimension "Date".
 * The year and month columns are named by cube query bindings; the other levels have neither a
 * binding nor a data item, so their column is the level name.
 */
public class MergedDateBindingTest
{

	/**
	 * Builds a new design on each call. Each level's name is also its date-time type, so a level
	 * with no query binding is read from the column "Date/" plus that type, e.g. "Date/hour".
	 */
	private static MergedDateBinding binding( String... levelTypes )
			throws Exception
	{
		Platform.startup( );
		DesignConfig config = new DesignConfig( );
		IDesignEngineFactory factory = (IDesignEngineFactory) Platform.createFactoryObject( IDesignEngineFactory.EXTENSION_DESIGN_ENGINE_FACTORY );
		ReportDesignHandle design = factory.createDesignEngine( config )
				.newSessionHandle( ULocale.ENGLISH )
				.createDesign( );
		ElementFactory elements = design.getElementFactory( );
		TabularCubeHandle cube = elements.newTabularCube( "Cube" );
		design.getCubes( ).add( cube );
		TabularDimensionHandle dimension = elements.newTabularDimension( "Date" );
		cube.add( CubeHandle.DIMENSIONS_PROP, dimension );
		dimension.setTimeType( true );
		HierarchyHandle hierarchy = (HierarchyHandle) dimension.getContent( DimensionHandle.HIERARCHIES_PROP,
				0 );
		ExtendedItemHandle item = CrosstabExtendedItemFactory.createCrosstabReportItem( design,
				cube,
				"Crosstab" );
		design.getBody( ).add( item );
		CrosstabReportItemHandle crosstab = (CrosstabReportItemHandle) item.getReportItem( );
		DimensionViewHandle dv = crosstab.insertDimension( dimension,
				ICrosstabConstants.ROW_AXIS_TYPE,
				-1 );
		for ( String type : levelTypes )
		{
			TabularLevelHandle level = elements.newTabularLevel( dimension, type );
			level.setDateTimeLevelType( type );
			hierarchy.add( HierarchyHandle.LEVELS_PROP, level );
			// Index -1 appends, so the view's level order follows levelTypes; the binding name
			// repeats that order, as joinsTheDateParts checks.
			dv.insertLevel( level, -1 );
		}

		CubeQueryDefinition query = new CubeQueryDefinition( "Cube" );
		// Only the year and month levels get query bindings, so the binding reads them from the
		// columns YEAR and MONTH rather than from the level names.
		query.addBinding( new Binding( "YEAR",
				new ScriptExpression( "dimension[\"Date\"][\"year\"]" ) ) );
		query.addBinding( new Binding( "MONTH",
				new ScriptExpression( "dimension[\"Date\"][\"month\"]" ) ) );
		return new CrosstabBindings( query, crosstab ).getMergedLevelBinding( dv );
	}

	/**
	 * The row is given as alternating column name and value, so it must have an even length. The
	 * navigator only answers getValue, returning null for a column the row lacks; next, getMeta
	 * and close do nothing.
	 */
	private static Object value( MergedDateBinding binding, Object... row )
			throws Exception
	{
		final Map<String, Object> values = new HashMap<String, Object>( );
		for ( int i = 0; i < row.length; i += 2 )
		{
			values.put( (String) row[i], row[i + 1] );
		}
		return binding.getValue( new ITableNavigator( ) {

			public Object getValue( String name )
			{
				return values.get( name );
			}

			public boolean next( )
			{
				return false;
			}

			public ITableMetadata getMeta( )
			{
				return null;
			}

			public void close( )
			{
			}
		} );
	}

	private static Object date( int year, int month, int day, int hour )
	{
		Calendar calendar = Calendar.getInstance( );
		// clear zeroes every field first, so minutes, seconds and milliseconds are 0 and the
		// result depends only on the arguments and the default time zone. Calendar months are
		// 0-based, hence month - 1.
		calendar.clear( );
		calendar.set( year, month - 1, day, hour, 0 );
		return calendar.getTime( );
	}

	@Test
	public void joinsTheDateParts( ) throws Exception
	{
		MergedDateBinding binding = binding( "year", "month", "day-of-month", "hour" );
		assertEquals( "__mergeddate_year_month_day-of-month_hour", binding.getName( ) );
		// The day part is given as the text "15" and the other parts as numbers, so the binding
		// accepts both.
		assertEquals( date( 2024, 3, 15, 9 ), value( binding, "YEAR", 2024,
				"MONTH", 3, "Date/day-of-month", "15", "Date/hour", 9 ) );
		// Without the day-of-month part the binding gives null rather than a partial date.
		assertNull( value( binding, "YEAR", 2024, "MONTH", 3, "Date/hour", 9 ) );
	}

	@Test
	public void quarterGivesItsFirstMonth( ) throws Exception
	{
		MergedDateBinding binding = binding( "year", "quarter" );
		// Quarter 3 maps to its first month, (3-1)*3+1 = 7. With no day or hour level, the day is
		// 1 and the hour 0.
		assertEquals( date( 2023, 7, 1, 0 ), value( binding, "YEAR", 2023,
				"Date/quarter", 3 ) );
	}

	@Test
	public void formulaJoinsThePartCellsOfTheRow( ) throws Exception
	{
		MergedDateBinding binding = binding( "year", "quarter" );
		// The view lays out YEAR, the quarter and the merged binding as columns A, B and C of
		// sheet DS1.
		DataSheetResultSetView view = new DataSheetResultSetView( "Cube", 3,
				Arrays.asList( "YEAR", "Date/quarter", binding.getName( ) ),
				"DS1", null );
		// The formula repeats the quarter arithmetic on the cells of columns A and B. Its TIME
		// part is all zeros because the binding has no time level.
		assertEquals( "DATE(DS1!$A$3, (DS1!$B$3-1)*3+1, 1)+TIME(0, 0, 0)",
				binding.getExcelFormula( view, 1 ).getFormulaText( ) );
	}
}
