package com.obvivio.birt.report.engine.emitter.xls.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts that the emitter writes into a workbook, read from messages.properties beside this class.
 */
public class Messages
{

	private static final String BUNDLE_NAME = "com.obvivio.birt.report.engine.emitter.xls.i18n.messages"; //$NON-NLS-1$

	/**
	 * Loaded once, for the default locale, when the class initialises. A missing bundle makes
	 * class initialisation fail rather than any single lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

	/**
	 * Written in the pivot area when the crosstab has no data.
	 */
	public static final String EMPTY_PIVOT_TABLE = "ExcelPivotTable.EmptyPivotTable"; //$NON-NLS-1$

	private Messages( )
	{
	}

	/**
	 * Returns the text of the key, or !key! when the bundle has no such key.
	 */
	public static String getString( String key )
	{
		try
		{
			return RESOURCE_BUNDLE.getString( key );
		}
		catch ( MissingResourceException e )
		{
			// A missing key shows in the workbook as, e.g., !ExcelPivotTable.EmptyPivotTable!
			// instead of failing the render.
			return '!' + key + '!';
		}
	}
}
