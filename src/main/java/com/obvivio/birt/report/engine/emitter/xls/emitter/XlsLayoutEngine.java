/*
 * Lays out report content into spreadsheet pages and handles crosstab tables specially when pivot
 * tables are enabled. addTable and endTable bracket each crosstab with entries on cubeStack and
 * countHiddenHeaderRows. That same cubeStack object is handed to every XlsPage, so cell data
 * created while exactly one crosstab is open is bound to its cube. Finished pages go through an
 * IPageWriter chosen by the multiple-sheet setting, which either writes them at once or holds
 * crosstab pages back by one call. Chart and formula cells are not written with their page; they
 * are collected and written by endWriter after the pages.
 */
package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.util.ContentUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.ExcelPivotTableUtil;
import com.obvivio.birt.report.engine.emitter.xls.writer.WriterDecorator;
import com.obvivio.birt.report.engine.emitter.xls.writer.XlsEspreadsheetWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

import org.eclipse.birt.report.engine.content.IContainerContent;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.IImageContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.emitter.excel.DataCache;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.HyperlinkDef;
import org.eclipse.birt.report.engine.emitter.excel.RowData;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleConstant;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.emitter.excel.layout.ColumnsInfo;
import org.eclipse.birt.report.engine.emitter.excel.layout.ContainerSizeInfo;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelLayoutEngine;
import org.eclipse.birt.report.engine.emitter.excel.layout.LayoutUtil;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;
import org.eclipse.birt.report.engine.emitter.excel.layout.XlsContainer;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.engine.presentation.ContentEmitterVisitor;

public class XlsLayoutEngine extends ExcelLayoutEngine
{

	/**
	 * Holds one entry per open crosstab when pivot tables apply: the outermost crosstab holds a
	 * cube XlsData, while nested or column-less crosstabs push null so that the pops in endTable
	 * stay matched.
	 */
	private Stack<XlsData> cubeStack = new Stack<XlsData>( );
	/**
	 * Keyed by the table instance's unique string, so a crosstab instance met again reuses its
	 * CrossTabInfo instead of creating another.
	 */
	private Map<String, CrossTabInfo> crossTabInfos = new HashMap<String, CrossTabInfo>( );

	protected XlsContext xlsContext;
	/**
	 * Counts hidden rows since the latest crosstab started, up to its first visible row; endTable
	 * subtracts this count from the cube's row index.
	 */
	private int hideRowNumber = 0;
	private XlsPage xlsPage = null;
	protected XlsEspreadsheetWriter xlsWriter;
	/**
	 * Holds chart and formula cells deferred by outputData, together with their sheet and column,
	 * until endWriter writes them.
	 */
	private List<LiveData> liveDatas = new ArrayList<LiveData>( );
	private IPageWriter pageWriter = null;

	/**
	 * Runs parallel to cubeStack: the top is true while no visible row has ended in the current
	 * crosstab, so hidden leading rows are still being counted.
	 */
	private Stack<Boolean> countHiddenHeaderRows = new Stack<Boolean>( );

	/**
	 * With multiple sheets enabled, pages holding a crosstab are written one call late; otherwise
	 * each page is written as soon as it is output.
	 */
	public XlsLayoutEngine( XlsContext context, ContentEmitterVisitor contentVisitor )
	{
		super( context, contentVisitor );
		this.xlsContext = context;
		if(context.isEnableMultipleSheet( ) )
		{
			this.pageWriter = new PaginatedCrosstabWriter();
		}
		else
		{
			this.pageWriter = new DirectPageWriter();
		}
	}

	@Override
	public void createWriter( )
	{
		// Runs only once; the raw XlsEspreadsheetWriter is kept in xlsWriter and in the context,
		// while the base class writes through the decorator.
		if ( writer == null )
		{
			this.xlsWriter = new XlsEspreadsheetWriter( xlsContext );
			writer = new WriterDecorator( xlsWriter );
			xlsContext.setWriter( xlsWriter );
		}
	}

	@Override
	protected void createPage( XlsContainer pageContainer )
	{
		// The page gets the live cubeStack rather than a copy, so its createData sees crosstabs
		// opened and closed after the page was made.
		xlsPage = new XlsPage( context.getContentWidth( ), engine, cubeStack, maxCol, context
				.getSheetName( ), pageContainer );
		xlsPage.initalize( );
		context.setPage( xlsPage );
		this.page = xlsPage;
	}

	@Override
	protected SheetData createData( IImageContent image, byte[] imageData,
			int width, int height, StyleEntry entry, XlsContainer container, int cellType )
	{
		SheetData data = super.createData( image, imageData, width, height, entry, container, cellType );
		// Only data created directly inside the single outermost crosstab is wrapped with that
		// cube; outside a crosstab or in a nested one, the plain data is returned.
		if ( cubeStack.size( ) == 1 )
		{
			return new CompositeCubeChildData( cubeStack.peek( ), data );
		}
		return data;
	}

	@Override
	public void addTable( IContainerContent table, ColumnsInfo tableInfo,
			ContainerSizeInfo sizeInfo )
	{
		// Non-crosstab tables, and every table when pivot tables are disabled, take the plain
		// base-class path.
		if ( supportPivotTable( table ) )
		{
			
			// Each crosstab, even a nested one, starts counting hidden header rows afresh and
			// resets the shared hideRowNumber.
			countHiddenHeaderRows.push( true );
			hideRowNumber = 0;
			
			// Only an outermost crosstab with column info is laid out and given a cube; the cube's
			// row index starts at -1 and its horizontal span is the table's start and end
			// coordinates.
			if ( cubeStack.isEmpty( ) && tableInfo != null )
			{
				super.addTable( table, tableInfo, sizeInfo );

				XlsData cube = new XlsData( );
				cube.setElementType( XlsData.ELEMENT_TYPE_CUBE );
				cube.setRowIndex( -1 );
				cube.setStartX( sizeInfo.getStartCoordinate( ) );
				cube.setEndX( sizeInfo.getEndCoordinate( ) );
				String uniqueId = table.getInstanceID( ).toUniqueString( ); 
				
				CrossTabInfo crossTabInfo = null;
				// A repeat of the same instance keeps the existing info, which is flagged as
				// multiple-sheet only when the context enables multiple sheets.
				if(crossTabInfos.containsKey(uniqueId))
				{
					crossTabInfo = crossTabInfos.get(uniqueId);
					if(context.isEnableMultipleSheet( ))
					{
						crossTabInfo.setIsMultipleSheets( true );
					}
				}
				else
				{
					crossTabInfo = new CrossTabInfo( table );
					crossTabInfos.put( uniqueId, crossTabInfo );
					// Marks the current page so that PaginatedCrosstabWriter holds it back.
					xlsPage.setHasCrosstab( true );
				}
				cube.setExtensionData( crossTabInfo );
				cubeStack.push( cube );
			}
			else
			{
				// The null placeholder keeps push and pop balanced; base addTable is skipped here,
				// and endTable likewise skips base endTable for a null cube.
				cubeStack.push( null );
			}
		}
		else
		{
			super.addTable( table, tableInfo, sizeInfo );
		}
	}

	private CrossTabInfo getCrossTabInfo( XlsData cube )
	{
		return (CrossTabInfo) cube.getExtensionData( );
	}

	private boolean supportPivotTable( IContent content )
	{
		return ContentUtil.isCrossTable( content )
				&& xlsContext.isEnablePivotTable( );
	}
	
	@Override
	public void endRow(float height)
	{
		boolean isCrossTab = !cubeStack.isEmpty( );
		// rowVisibilities is popped for every row, crosstab or not, so it must stay paired with
		// the row's start.
		boolean visibility = rowVisibilities.pop( );
		if ( isCrossTab )
		{
			// The first visible row flips the flag to false, and after that hidden rows no longer
			// add to hideRowNumber; for example hidden, hidden, visible, hidden leaves the count
			// at 2.
			if ( visibility )
			{
				countHiddenHeaderRows.pop( );
				countHiddenHeaderRows.push( false );
			}
			else if ( countHiddenHeaderRows.peek( ) )
			{
				hideRowNumber++;
			}
		}
		
		XlsContainer container = getCurrentContainer( );

		// Outside a crosstab hidden rows are not synchronized with the page; inside one, every row
		// is.
		if ( container != null && (visibility || isCrossTab) )
		{
			// cell can't align to the container,so we compensate empty
			// cell to the page which is the parent of the container.
			// add an empty cell.
			page.synchronize( height, container );
		}
		// end record
		endContainer( );
	}
	
	/**
	 * Places a chart over the columns it covers in the current container and returns its data, or
	 * returns null when no container is open.
	 */
	public XlsData addChartData( IForeignContent content, Object data, IStyle style, HyperlinkDef link, String bookmark )
	{
		XlsContainer container = getCurrentContainer( );
		if(container == null)
		{
			return null;
		}
		if(isTop( ))
		{
			applyPageWidth( );
		}
		ContainerSizeInfo containerSizeInfo = container.getSizeInfo( );
		int dpi = context.getDpi( );
		ColumnsInfo chartInfo = LayoutUtil.createChart(content, containerSizeInfo.getWidth( ), dpi);
		// The chart starts at the first split coordinate and spans to the last; coordinates 0,
		// 20000, 45000 give start 0 and width 45000.
		int[] coordinates = splitColumns( chartInfo, containerSizeInfo );
		int width = coordinates[coordinates.length - 1] - coordinates[0];
		ContainerSizeInfo chartSize = new ContainerSizeInfo(coordinates[0], width);
		
		StyleEntry entry = engine.getStyle( style, chartSize, containerSizeInfo, getParentStyle( ) );
		setlinkStyle( entry, link );
		entry.setProperty( StyleConstant.DATA_TYPE_PROP, SheetData.IMAGE );
		XlsData xlsData = (XlsData)page.createData( data, entry );
		xlsData.setStartX( chartSize.getStartCoordinate( ) );
		xlsData.setEndX(chartSize.getEndCoordinate( ));
		xlsData.setHyperlinkDef( link );
		xlsData.setBookmark( getBookmark( bookmark ) );
		// chart data type
		xlsData.setDataType( XlsData.DATA_TYPE_CHART );
		
		ExtendedItemDesign itemDesign = (ExtendedItemDesign) content.getGenerateBy( );
		// Height comes from the design item, not the laid-out content, and the converted dimension
		// is divided by 1000, the same scale getColumnCoordinates removes from page coordinates.
		float itemHeight = ExcelUtil.convertDimensionType( itemDesign.getHeight( ), 
				0, dpi ) / 1000.0F;
		xlsData.setHeight( itemHeight );
		
		addData( xlsData );
		return xlsData;
	}
	
	protected void addData( SheetData data )
	{
		XlsContainer container = getCurrentContainer( );
		super.addData( data, container );
		// Only chart data gets the extra empty data from the page; other data is added exactly as
		// in the base class.
		if(data.getDataType( ) == XlsData.DATA_TYPE_CHART)
		{
			page.addEmptyData( data, container );
		}
	}
	
	@Override
	public void endTable( IContent content )
	{
		// Mirrors addTable: both stacks are popped only when a container is open and the content
		// is a pivot-capable crosstab; otherwise base endTable runs.
		if ( getCurrentContainer( ) != null && supportPivotTable( content ) )
		{
			countHiddenHeaderRows.pop( );
			XlsData cube = cubeStack.pop( );
			if ( cube != null )
			{
				CrossTabInfo crosstabInf = getCrossTabInfo( cube );
				// Multiple-sheet crosstabs get no trailing empty rows and no row-index adjustment.
				if(!crosstabInf.isMultipleSheets( ) )
				{
					// Empty rows after the cube number 2 with a grand-total row label and 1
					// without, or the fixed 14 when the pivot has no row dimension. The cube's row
					// index then moves up by the leading hidden rows, so index 10 with 3 hidden
					// rows becomes 7.
					int count = crosstabInf.hasGrandTotalRowLabel( )? 2 : 1;
					if(cube.getExtensionData( ) instanceof CrossTabInfo)				
					{
						boolean hasRowDimension = ExcelPivotTableUtil
								.hasRowDimension( ( (CrossTabInfo) cube.getExtensionData( ) )
										.getPivotTableHandler( ) );
						if(!hasRowDimension)
							count = 14;
						xlsPage.addEmptyRow( cube, count, getCurrentContainer( ) );
						cube.setRowIndex( cube.getRowIndex( ) - hideRowNumber );
						
						// Any positive pivot padding is appended below the cube as further empty
						// rows.
						int bottomPadding = ( (CrossTabInfo) cube.getExtensionData( ) ).getPivotTableHandler( ).getPivotPadding( );
						if ( bottomPadding > 0 )
						{
							xlsPage.addEmptyRow( cube, bottomPadding, getCurrentContainer( ) );
						}
					}
				}
				// Base endTable runs only for a real cube, matching addTable, where only that case
				// called base addTable.
				super.endTable( content );
			}
		}
		else
		{
			super.endTable( content );
		}
	}
	
	@Override
	public void outputCacheData(Page page) throws IOException
	{
		pageWriter.outputPage( page );
	}
	
	protected void writePage(Page page) throws IOException
	{
		writePage(page, null, null);
	}
	
	/**
	 * The filter and adjuster choose which rows reach the sheet and how they are numbered; the
	 * one-argument form passes null for both.
	 */
	protected void writePage(Page page, DataCache.DataFilter dataFilter, DataCache.RowIndexAdjuster rowIndexAdjuster ) throws IOException
	{
		if(page == null)
		{
			return;
		}
		// The page is completed before its column coordinates are read, and its cache is cleared
		// only after endSheet.
		complete( page );
		
		double[] coordinates = getColumnCoordinates( page );
		writer.startSheet( coordinates, page.getHeader( ), page.getFooter( ),
				page.getSheetName( ) );
		Iterator<RowData> it = getIterator( page, dataFilter, rowIndexAdjuster );
		while ( it.hasNext( ) )
		{
			outputRowData( page, it.next( ) );
		}
		
		writer.endSheet( coordinates, page.getOrientation( ),
				context.getPageWidth( ), context.getPageHeight( ), context.getLeftMargin( ),
				context.getRightMargin( ), context.getTopMargin( ), context.getBottomMargin( ) );
		page.clearCache( );
	}
	
	@Override
	public void endWriter( )
	{
		try
		{
			// Writes the last page and then flushes a page held back, so that the deferred chart
			// and element-type-6 data are written after all cell data.
			pageWriter.outputPage( page );
			pageWriter.outputPage( null );
			// Each deferred chart or formula carries its own sheet name, so it can be written once
			// every page is finished; its style is looked up by the id stored on the data.
			for ( LiveData liveData : liveDatas )
			{
				XlsData data = liveData.getData( );
				String sheet = liveData.getSheet( );
				int column = liveData.getColumn( );
				int columnSpan = liveData.getColumnSpan( );
				writer.outputData( sheet, data,
						engine.getStyle( data.getStyleId( ) ), column,
						columnSpan );
			}
		}
		catch ( IOException e )
		{
			// IO failures are logged, not rethrown, and base endWriter still runs.
			logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
		}
		super.endWriter( );
	}
	
	@Override
	protected void outputData( Page page, SheetData data, int column,
			int columnSpan ) throws IOException
	{
		if ( data instanceof XlsData)
		{
			XlsData xlsData = (XlsData)data;
			int elementType = xlsData.getElementType( );
			int dataType = xlsData.getDataType( );
			// Charts and formula elements are queued with the page's sheet name and their column
			// position instead of being written into the row now.
			if ( dataType == XlsData.DATA_TYPE_CHART
					|| ( elementType == XlsData.ELEMENT_TYPE_FORMULA ) )
			{
				liveDatas.add( new LiveData( xlsData, page.getSheetName( ),
						column, columnSpan ) );
				return;
			}
		}
		super.outputData( page, data, column, columnSpan );
	}

	/**
	 * Turns page coordinates into spreadsheet column widths: each value is divided by 1000,
	 * converted at 96 dpi and multiplied by 256, since Excel column widths use units of 1/256 of a
	 * character. The results are written back into the array from page.getCoordinates.
	 */
	protected double[] getColumnCoordinates( Page page )
	{
		double[] coordinates = page.getCoordinates( );
		for(int i = 0; i < coordinates.length; i++)
		{
			coordinates[i] = ExcelUtil.convertColWidth( coordinates[i] / 1000, 96 ) * 256;
		}
		return coordinates;
	}
	
	public interface IPageWriter
	{
		public void outputPage( Page page ) throws IOException;
	}
	
	/**
	 * Holds back a page that has a crosstab until the next call and writes it before handling the
	 * new page; a page without a crosstab is written at once.
	 */
	public class PaginatedCrosstabWriter implements IPageWriter
	{
		private XlsPage lastPage = null;
		public void outputPage( Page page ) throws IOException
		{
			// A page that was held back is written on the next call; endWriter makes a last call
			// with a null page.
			if(lastPage != null)
			{
				writePage( lastPage );
				lastPage = null;
			}
			if(page != null && page instanceof XlsPage)
			{
				XlsPage xlsPage = (XlsPage)page;
				if(xlsPage.hasCrosstab( ))
				{
					lastPage = xlsPage;
				}
				else
				{
					writePage( page );
				}
			}			
		}
	}
	
	/**
	 * Writes each non-null page immediately, so the null flush call from endWriter does nothing
	 * here.
	 */
	public class DirectPageWriter implements IPageWriter
	{
		public void outputPage( Page page ) throws IOException
		{
			if(page != null)
			{
				writePage( page );
			}			
		}
	}

	/**
	 * Returns the top of cubeStack, which is null outside a crosstab and also inside a nested or
	 * column-less one.
	 */
	public XlsData getCube( )
	{
		if ( !cubeStack.isEmpty( ) )
		{
			return cubeStack.peek( );
		}
		return null;
	}
	
	/**
	 * Null placeholders count toward the size, so being two levels deep is enough.
	 */
	public boolean isInNestedXTab()
	{
		return cubeStack.size() > 1;
	}

	public boolean isInXTab( )
	{
		return cubeStack.size( ) > 0;
	}
}
