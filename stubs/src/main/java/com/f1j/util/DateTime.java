/* Replacement, written for this project, of the com.f1j spreadsheet engine API: date conversion (handed on to Apache POI). */
package com.f1j.util;

import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Date conversions.
 */
public class DateTime
{
	private DateTime( )
	{
	}

	/**
	 * @param millis java time in milliseconds
	 * @return the Excel serial date number (1900 date system) of that time in the default time zone
	 */
	public static double getExcelTime( long millis ) throws F1Exception
	{
		double serial = DateUtil.getExcelDate( new Date( millis ) );
		if ( serial < 0 )
		{
			throw new F1Exception( "Date out of the range of the spreadsheet: " + new Date( millis ) );
		}
		return serial;
	}
}
