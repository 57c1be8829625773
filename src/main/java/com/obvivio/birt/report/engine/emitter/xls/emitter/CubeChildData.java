/*
 * Cells that belong to a cube and widen the cube's row index and span whenever their own are set,
 * so the cube's range grows toward each child's rows.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

public class CubeChildData extends XlsData
{

	private XlsData cube;

	public CubeChildData( XlsData cube )
	{
		elementType = ELEMENT_TYPE_CUBE_CHILD;
		this.cube = cube;
	}

	@Override
	public void setRowIndex( int rowIndex )
	{
		super.setRowIndex( rowIndex );
		XlsData cube = getCube( );
		int cubeRowIndex = cube.getRowIndex( );
		// A cube index of -1 means it has no row yet, so the first child sets it. Example: a cube
		// at row 3 with span 1 and a child at row 6 gives span 6 - 3 = 3.
		if ( cubeRowIndex == -1 || cubeRowIndex > rowIndex )
		{
			cube.setRowIndex( rowIndex );
		}
		else
		{
			if ( cubeRowIndex + cube.getRowSpan( ) < rowIndex )
			{
				cube.setRowSpan( rowIndex - cubeRowIndex );
			}
		}
	}

	@Override
	public void setRowSpan( int rs )
	{
		super.setRowSpan( rs );
		XlsData cube = getCube( );
		if ( getRowIndex( ) + rs > cube.getRowIndex( ) + cube.getRowSpan( ) )
		{
			cube.setRowSpan( getRowIndex( ) + rs - cube.getRowIndex( ) );
		}
	}

	public XlsData getCube( )
	{
		return cube;
	}

}
