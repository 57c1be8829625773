/* Replacement, written for this project, of the com.f1j spreadsheet engine API: the settings of a data (summary) pivot field. */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * Function and caption of a data field; Field hands out copies.
 */
public class SummaryFieldSettings
{
	BaseFieldSettings.EFunctionType function;
	/** The caption, or null for the default "Sum of ..." caption. */
	String name;

	SummaryFieldSettings( BaseFieldSettings.EFunctionType function, String name )
	{
		this.function = function;
		this.name = name;
	}

	public void setFunction( BaseFieldSettings.EFunctionType function ) throws F1Exception
	{
		this.function = function;
	}

	public void setName( String name ) throws F1Exception
	{
		this.name = name;
	}
}
