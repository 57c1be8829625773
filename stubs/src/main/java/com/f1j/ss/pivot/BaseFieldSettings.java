/* Replacement, written for this project, of the com.f1j spreadsheet engine API: settings shared by pivot fields (its summary functions). */
package com.f1j.ss.pivot;

public interface BaseFieldSettings
{
	/** Summary functions of a data field. */
	enum EFunctionType
	{
		eSum, eCount, eAverage, eMax, eMin, eStdDev, eVar
	}
}
