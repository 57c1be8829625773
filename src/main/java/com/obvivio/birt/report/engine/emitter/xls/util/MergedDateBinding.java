package com.obvivio.birt.report.engine.emitter.xls.util;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.report.engine.emitter.xls.data.Range;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;

/**
 * A column of the cube data sheet that joins the date-part levels (year, quarter, month, day,
 * hour, minute, second) of one time dimension view into one date, so that the pivot table can
 * put a single field on the axis and group it by date. Other levels (weeks, day of week, day of
 * year) stay plain fields.
 */
public class MergedDateBinding implements IPreparedBinding
{

	/**
	 * The order matters. Indexes here match DEFAULT_PARTS and the arguments of DATE (parts 0-2)
	 * and TIME (parts 3-5). Quarter and "day" are mapped by getPartIndex.
	 */
	private static final String[] PART_TYPES = {
			DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_YEAR,
			DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_MONTH,
			DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_DAY_OF_MONTH,
			DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_HOUR,
			DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_MINUTE,
			DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_SECOND
	};

	/**
	 * Values of the parts a dimension lacks, in PART_TYPES order; 2000 is a leap year, so that
	 * February 29 stays valid without a year level.
	 */
	private static final int[] DEFAULT_PARTS = {
			2000, 1, 1, 0, 0, 0
	};

	/**
	 * The index of the month in PART_TYPES and DEFAULT_PARTS. A quarter writes here only when the
	 * dimension has no month level.
	 */
	private static final int MONTH = 1;

	private CrosstabBindings crosstabBindings;

	private String name;

	private DimensionViewHandle dimension;

	/**
	 * Fact table column of each date part, keyed by level type. Filled on first use, since the
	 * crosstab bindings index their level bindings only after creating this binding.
	 */
	private Map<String, String> partColumns;

	public MergedDateBinding( CrosstabBindings crosstabBindings, String name,
			DimensionViewHandle dimension )
	{
		this.crosstabBindings = crosstabBindings;
		this.name = name;
		this.dimension = dimension;
	}

	/**
	 * The header of the column in the data sheet and the name of the pivot field.
	 */
	public String getName( )
	{
		return name;
	}

	public DimensionViewHandle getDimension( )
	{
		return dimension;
	}

	/**
	 * Joins the date parts of the fact row under the navigator into one date, or gives null when
	 * a part is null.
	 */
	public Object getValue( ITableNavigator navigator ) throws BirtException
	{
		Map<String, String> columns = getPartColumns( );
		// Cloned so that filling in parts never changes the shared defaults.
		int[] parts = DEFAULT_PARTS.clone( );
		for ( Map.Entry<String, String> part : columns.entrySet( ) )
		{
			Object value = navigator.getValue( part.getValue( ) );
			if ( value == null )
			{
				return null;
			}
			// Throws when a part cannot be turned into an integer.
			int number = DataTypeUtil.toInteger( value );
			int index = getPartIndex( part.getKey( ) );
			// The index is -1 only for a quarter, the one other type getPartColumns lets in;
			// quarter 3 gives month (3 - 1) * 3 + 1 = 7.
			if ( index >= 0 )
			{
				parts[index] = number;
			}
			else if ( !columns.containsKey( PART_TYPES[MONTH] ) )
			{
				// a quarter stands for its first month
				parts[MONTH] = ( number - 1 ) * 3 + 1;
			}
		}
		Calendar calendar = Calendar.getInstance( );
		// clear() drops the current time, milliseconds included, which set() below leaves
		// untouched; without it equal parts could give unequal dates.
		calendar.clear( );
		// Calendar months are zero-based, hence the -1. The default calendar is lenient, so day 31
		// of month 4 rolls over to May 1.
		calendar.set( parts[0], parts[1] - 1, parts[2], parts[3], parts[4],
				parts[5] );
		return calendar.getTime( );
	}

	/**
	 * The same date as a formula over the part cells of the row, e.g.
	 * DATE(DS1!$A$2, DS1!$B$2, DS1!$C$2)+TIME(0, 0, 0). Null when a part column is not in the view.
	 */
	public IExcelFormula getExcelFormula( ResultSetView view, long rowId )
			throws BirtException
	{
		// Boxed copies of the defaults. An entry becomes a cell address or formula text once its
		// column is found.
		Object[] parts = new Object[DEFAULT_PARTS.length];
		for ( int i = 0; i < parts.length; i++ )
		{
			parts[i] = DEFAULT_PARTS[i];
		}
		Map<String, String> columns = getPartColumns( );
		for ( Map.Entry<String, String> part : columns.entrySet( ) )
		{
			// One missing column or empty cell makes the whole formula null, rather than a date
			// with defaulted parts.
			if ( !view.hasColumn( part.getValue( ) ) )
			{
				return null;
			}
			Range range = view.getRange( rowId, rowId, part.getValue( ) );
			if ( range.isEmpty( ) )
			{
				return null;
			}
			int index = getPartIndex( part.getKey( ) );
			if ( index >= 0 )
			{
				parts[index] = range.getAddress( );
			}
			else if ( !columns.containsKey( PART_TYPES[MONTH] ) )
			{
				// For a quarter in DS1!$B$2 this gives (DS1!$B$2-1)*3+1, the first month of that
				// quarter.
				parts[MONTH] = "(" + range.getAddress( ) + "-1)*3+1";
			}
		}
		// Excel's DATE takes a one-based month, so no -1 here. TIME adds the time of day as a
		// fraction of a day.
		String date = Utils.createFormulaText( "DATE", new Object[]{ //$NON-NLS-1$
				parts[0], parts[1], parts[2]
				} );
		String time = Utils.createFormulaText( "TIME", new Object[]{ //$NON-NLS-1$
				parts[3], parts[4], parts[5]
				} );
		return new ExcelFormula( date + "+" + time );
	}

	/**
	 * Index of the level type in PART_TYPES ("day" counts as day of month); -1 for a quarter.
	 */
	private static int getPartIndex( String levelType )
	{
		// "day" and "day of month" both map to index 2.
		if ( DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_DAY.equals( levelType ) )
		{
			levelType = DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_DAY_OF_MONTH;
		}
		for ( int i = 0; i < PART_TYPES.length; i++ )
		{
			if ( PART_TYPES[i].equals( levelType ) )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * A level's column is the name of the crosstab binding of its cube level, or else the field
	 * name that the pivot table gives the level.
	 */
	private Map<String, String> getPartColumns( ) throws BirtException
	{
		// Built once and cached. The map keeps the dimension's level order, which getValue and
		// getReferenceBindingNames follow.
		if ( partColumns == null )
		{
			Map<String, String> columns = new LinkedHashMap<String, String>( );
			for ( int i = 0; i < dimension.getLevelCount( ); i++ )
			{
				LevelViewHandle lv = dimension.getLevel( i );
				String type = lv.getCubeLevel( ).getDateTimeLevelType( );
				// Skips levels with no type, a second level of a type already seen (the first one
				// wins), and types that are neither a date part nor a quarter, such as weeks.
				if ( type == null
						|| columns.containsKey( type )
						|| ( getPartIndex( type ) < 0 && !DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_QUARTER.equals( type ) ) )
				{
					continue;
				}
				IBinding binding = crosstabBindings.getBinding( lv.getCubeLevel( ) );
				// A level with no crosstab binding falls back to its pivot field name.
				columns.put( type, binding != null
						? binding.getBindingName( )
						: ExcelPivotTableUtil.findFieldName( lv ) );
			}
			partColumns = columns;
		}
		return partColumns;
	}

	/**
	 * The fact table columns of the date parts.
	 */
	public String[] getReferenceBindingNames( ) throws BirtException
	{
		return getPartColumns( ).values( ).toArray( new String[0] );
	}

	public IPreparedBinding getIntroducedComputedColumn( )
			throws BirtException
	{
		// No computed column of its own is introduced; the parts come from existing columns.
		return null;
	}

	/**
	 * A merged date has no binding of its own.
	 */
	public IBinding getOriginalBinding( ) throws BirtException
	{
		return null;
	}
}
