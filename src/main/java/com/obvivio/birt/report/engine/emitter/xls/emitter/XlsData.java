/*
 * Sheet cell data carrying an element type tag and a free-form extension object. Cube children use
 * tag 8, and cubes hold a CrossTabInfo as their extension.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import org.eclipse.birt.report.engine.emitter.excel.Data;

public class XlsData extends Data
{

	public final static int ELEMENT_TYPE_FORMULA = 6;

	public final static int ELEMENT_TYPE_CUBE = 7;

	public final static int ELEMENT_TYPE_CUBE_CHILD = 8;
	
	public final static int ELEMENT_TYPE_REFERENCE = 10;

	public final static int DATA_TYPE_CHART = 8;

	private Object extensionData;

	/**
	 * Stays 0 until a subclass or the setter assigns one of the constants.
	 */
	protected int elementType = 0;

	public XlsData()
	{
	}

	public void setExtensionData( Object extensionData )
	{
		this.extensionData = extensionData;
	}

	public Object getExtensionData( )
	{
		return extensionData;
	}

	public void setElementType( int elementType )
	{
		this.elementType = elementType;
	}

	@Override
	public int getElementType( )
	{
		return elementType;
	}

}
