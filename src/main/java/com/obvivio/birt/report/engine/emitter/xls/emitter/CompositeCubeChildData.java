/*
 * Wraps an existing sheet cell as a child of a cube. Position, size and style are read straight
 * from the wrapped cell. Each position change is written both to that cell and to this object's
 * own state, which in turn widens the cube's row range.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import org.eclipse.birt.report.engine.emitter.excel.SheetData;

public class CompositeCubeChildData extends CubeChildData
{

	private SheetData data;

	public CompositeCubeChildData( XlsData cube, SheetData data )
	{
		super( cube );
		this.data = data;
	}

	public SheetData getData( )
	{
		return data;
	}

	@Override
	public float getHeight( )
	{
		return data.getHeight( );
	}

	@Override
	public int getRowIndex( )
	{
		return data.getRowIndex( );
	}

	@Override
	public int getRowSpan( )
	{
		return data.getRowSpan( );
	}

	@Override
	public int getStartX( )
	{
		return data.getStartX( );
	}

	@Override
	public int getEndX( )
	{
		return data.getEndX( );
	}

	@Override
	public void setRowIndex( int rowIndex )
	{
		// The super call also stretches the cube over this row; the wrapped cell then gets the
		// same index so the two stay aligned.
		super.setRowIndex( rowIndex );
		data.setRowIndex( rowIndex );
	}

	@Override
	public void setRowSpan( int rs )
	{
		super.setRowSpan( rs );
		data.setRowSpan( rs );
	}

	@Override
	public void setHeight( float height )
	{
		super.setHeight( height );
		data.setHeight( height );
	}

	@Override
	public void setStartX( int startX )
	{
		super.setStartX( startX );
		data.setStartX( startX );
	}

	@Override
	public void setEndX( int endX )
	{
		super.setEndX( endX );
		data.setEndX( endX );
	}

	/**
	 * Style is kept only on the wrapped cell; the inherited style state is not touched.
	 */
	@Override
	public void setStyleId( int id )
	{
		data.setStyleId( id );
	}

	@Override
	public int getStyleId( )
	{
		return data.getStyleId( );
	}

}
