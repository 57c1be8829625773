/*
 * Data cache whose row iterator collapses crosstab cubes. Every cell that belongs to a cube not
 * split across sheets is replaced by the cube itself the first time that cube is met, and by null
 * after that. The set of emitted cubes lives in the iterator, so it spans all rows of one
 * iteration and starts empty for each new iterator.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.eclipse.birt.report.engine.emitter.excel.BlankData;
import org.eclipse.birt.report.engine.emitter.excel.DataCache;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;

public class XlsDataCache extends DataCache
{

	public XlsDataCache( DataCache dataCache )
	{
		super( dataCache );
	}

	public XlsDataCache( int offset, int maxColumnCount )
	{
		super( offset, maxColumnCount );
	}

	@Override
	public Iterator<SheetData[]> getRowIterator( DataCache.DataFilter filter,
			DataCache.RowIndexAdjuster rowIndexAdjuster )
	{
		return new XlsDataCacheIterator( filter, rowIndexAdjuster );
	}

	protected class XlsDataCacheIterator extends DataCache.DataCacheIterator
	{

		private Set<XlsData> outputCubes = new HashSet<XlsData>( );

		public XlsDataCacheIterator( DataCache.DataFilter filter,
				DataCache.RowIndexAdjuster rowIndexAdjuster )
		{
			super( filter, rowIndexAdjuster );
		}

		@Override
		public SheetData[] next( )
		{
			if ( !hasNext( ) )
			{
				throw new NoSuchElementException( );
			}
			SheetData[] currentRow = super.next( );
			List<SheetData> rowData = new ArrayList<SheetData>( );
			for ( SheetData data : currentRow )
			{
				XlsData cube = getCubeData( data );
				// Cubes shown over multiple sheets keep their individual cells, as do cells
				// outside any cube. Example: a cube covering two rows of three cells yields the
				// cube in the first slot and null in the other five.
				if ( cube != null && !isMultipleSheets( cube ) )
				{
					if ( outputCubes.contains( cube ) )
					{
						rowData.add( null );
					}
					else
					{
						outputCubes.add( cube );
						rowData.add( cube );
					}
				}
				else
				{
					rowData.add( data );
				}
			}
			return rowData.toArray( new SheetData[rowData.size( )] );
		}

		private XlsData getCubeData( SheetData sheetData )
		{
			// Blank placeholders are followed through to the data they stand in for, so merged
			// cells resolve to the same cube.
			while ( sheetData != null && sheetData.isBlank( ) )
			{
				sheetData = ( (BlankData) sheetData ).getData( );
			}
			if ( sheetData instanceof XlsData )
			{
				XlsData xlsData = (XlsData) sheetData;
				if ( xlsData.getElementType( ) == XlsData.ELEMENT_TYPE_CUBE_CHILD )
				{
					return ( (CubeChildData) xlsData ).getCube( );
				}
			}
			return null;
		}

		private boolean isMultipleSheets( XlsData data )
		{
			// Expects every cube's extension data to be a CrossTabInfo.
			CrossTabInfo crosstabInfo = (CrossTabInfo) data.getExtensionData( );
			return crosstabInfo.isMultipleSheets( );
		}

	}

}
