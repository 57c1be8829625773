/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the fill properties whose definition can be asked for. */
package com.f1j.paint;

import com.f1j.util.F1Exception;

public interface FillFormat
{
	/** Id of a fill property. */
	final class EProperty
	{
		private final String name;

		private EProperty( String name )
		{
			this.name = name;
		}

		@Override
		public String toString( )
		{
			return name;
		}
	}

	EProperty eVisible = new EProperty( "visible" );
	EProperty eForeColor = new EProperty( "foreColor" );

	/**
	 * @return whether the property is explicitly defined in the format
	 */
	boolean isDefineProp( EProperty property ) throws F1Exception;
}
