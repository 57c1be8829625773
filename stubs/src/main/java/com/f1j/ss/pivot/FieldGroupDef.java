/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the date grouping of a pivot field. */
package com.f1j.ss.pivot;

import java.util.EnumSet;

import com.f1j.util.F1Exception;

/**
 * Which date parts a date field is grouped by. A new definition groups by months.
 */
public class FieldGroupDef
{
	/** Date parts, from the coarsest to the finest. */
	public enum EDateType
	{
		eYears, eQuarters, eMonths, eDays, eHours, eMinutes, eSeconds
	}

	final EnumSet<EDateType> enabled = EnumSet.of( EDateType.eMonths );

	FieldGroupDef( )
	{
	}

	public void setDateTypeEnabled( EDateType type, boolean enable ) throws F1Exception
	{
		if ( enable )
		{
			enabled.add( type );
		}
		else
		{
			enabled.remove( type );
		}
	}

	/** The grouping always starts at the earliest date of the data. */
	public void setWantsDefaultInitialValue( boolean wants ) throws F1Exception
	{
	}

	/** The grouping always ends at the latest date of the data. */
	public void setWantsDefaultFinalValue( boolean wants ) throws F1Exception
	{
	}
}
