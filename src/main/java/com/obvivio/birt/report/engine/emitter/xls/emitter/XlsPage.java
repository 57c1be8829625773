/*
 * A spreadsheet page that shares the layout engine's cubeStack and uses it to tag new cell data
 * with the crosstab cube currently open. Its caches are XlsDataCache instances, and addEmptyRow
 * pads the column holding a cube's latest data with empty cells. The layout engine sets
 * hasCrosstab, and its paginated writer reads it to decide when the page is written.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import java.util.Stack;

import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.emitter.excel.DataCache;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleEngine;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;
import org.eclipse.birt.report.engine.emitter.excel.layout.XlsContainer;

public class XlsPage extends Page
{
    
    /**
     * This is the same stack object as the layout engine's cubeStack, so its size reflects
     * crosstab nesting at the moment data is created.
     */
    private Stack<XlsData> cubes;
    
    /**
     * whether this page contains a crosstab.
     */
    private boolean hasCrosstab = false;
    
    public XlsPage(int contentWidth, StyleEngine engine, Stack<XlsData> cubes, int maxCol, String sheetName, XlsContainer pageContainer )
    {
        super( contentWidth, engine, maxCol, sheetName, pageContainer );
        this.cubes = cubes;
    }
    
    @Override
    protected DataCache createDataCache( int offset, int maxColumn )
    {
        return new XlsDataCache( offset, maxColumn );
    }
    
    @Override
    public void createNewCache( )
    {
        // The new cache is constructed from the current one rather than from an offset and column
        // count.
        currentCache = new XlsDataCache(currentCache);
    }
    
    @Override
    protected Data createData( )
    {
        XlsData xlsData = null;
        // Data becomes CubeChildData bound to the top cube only when exactly one crosstab is open;
        // nested crosstabs get plain XlsData.
        if ( !cubes.isEmpty( ) && cubes.size( ) == 1 )
        {
            xlsData = new CubeChildData( cubes.peek( ) );
        }
        else
        {
            xlsData = new XlsData( );
        }
        return xlsData;
    }
    
    // add empty row for excel data
    public void addEmptyRow( XlsData cube, int count, XlsContainer container )
    {
        // Scans columns in order and pads only the first one whose last data belongs to this cube,
        // compared by identity. With count 2, that column gets two empty cells, each given a row
        // index through the container.
        for ( int i = 0; i < currentCache.getColumnCount( ); i++ )
        {
            SheetData data = currentCache.getColumnLastData( i );
            if ( data instanceof CubeChildData )
            {
                CubeChildData xlsData = (CubeChildData) data;
                if ( xlsData.getCube( ) == cube )
                {
                    for ( int j = 0; j < count; j++ )
                    {
                        Data empty = createEmptyData(null);
                        updataRowIndex( empty, container );
                        currentCache.addData( i, empty );
                    }
                    break;
                }
            }
            
        }
    }
    
    public boolean hasCrosstab()
    {
        return this.hasCrosstab;
    }
    
    /**
     * Mark this page contains crosstab
     */
    public void setHasCrosstab(boolean hasCrosstab)
    {
        this.hasCrosstab = hasCrosstab;
    }
}
