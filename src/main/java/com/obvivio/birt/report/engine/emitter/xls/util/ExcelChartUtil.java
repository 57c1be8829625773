/*
 * Turns chart report items into spreadsheet charts. A value counts as a live chart only when it is
 * an ExcelChartGenerator; for any other value the generate methods do nothing and the query
 * methods return fixed fallback answers. generateChart anchors a plain chart over a cell block and
 * lets the generator format it through a result-set adapter. generatePivotChart either reuses a
 * given pivot range or builds one on the pivot sheet, from a crosstab or from the data range. Its
 * finally block switches back to the output sheet and adds a pivot chart, or an empty chart when
 * no pivot exists. The remaining methods read groups, sortings and filters from the chart model
 * behind a handle.
 */
package com.obvivio.birt.report.engine.emitter.xls.util;

import com.obvivio.birt.chart.reportitem.excel.ExcelChartGenerator;
import com.obvivio.birt.chart.reportitem.excel.ExcelChartHelper;
import com.obvivio.birt.chart.reportitem.excel.ExcelChartResultSet;
import com.obvivio.birt.chart.reportitem.excel.XlsChartGenerator;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.f1j.ss.BookModel;
import com.f1j.ss.ChartGraphic;
import com.f1j.ss.Range;
import com.f1j.ss.ShapeAnchor;
import com.f1j.ss.Sheet;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.util.F1Exception;
import com.ibm.icu.util.ULocale;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.excel.DateTimeUtil;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public class ExcelChartUtil
{
	protected static Logger logger = Logger
			.getLogger( ExcelChartUtil.class.getName( ) );
	
    /**
     * Adapter that answers the generator's range, group and row-count queries from the
     * ResultSetView; any EngineException in a lookup is logged as SEVERE and turned into a null
     * result.
     */
    protected static class BirtExcelChartResultSet extends ExcelChartResultSet
    {
    	private final ResultSetView resultSetView;

		public BirtExcelChartResultSet(ExtendedItemHandle handle,
				ResultSetView resultSetView) {
			super(handle);
			this.resultSetView = resultSetView;
		}

		public String getDataRange(String dataBinding) 
        {
			try 
			{
				return resultSetView.getRange(dataBinding).getAddress();
			}
			catch (EngineException e) 
			{
				logger.log(Level.SEVERE, e.getLocalizedMessage());
			}
			
			return null;
        }
        
        /**
         * Same lookup as the single-argument form, limited to the rows from startRow to endRow as
         * the view interprets them.
         */
        public String getDataRange(String dataBinding, long startRow, long endRow)
        {
			try 
			{
				return resultSetView.getRange(startRow,endRow,dataBinding).getAddress();
			}
			catch (EngineException e) 
			{
				logger.log(Level.SEVERE, e.getLocalizedMessage());
			}
			
			return null;
        }
        
        /**
         * Returns the view's group breaks for the given level starting at startRow, or null after
         * logging a failure.
         */
        public long[] getGroupBreaks(long startRow, int groupLevel)
        {
			try 
			{
				return resultSetView.getGroupRange(startRow,groupLevel);
			}
			catch (EngineException e) 
			{
				logger.log(Level.SEVERE, e.getLocalizedMessage());
			}
			
			return null;
        }
        
        public long getRowCount()
        {
        	return resultSetView.getRowCount();
        }
    }
    
	/**
	 * Gives the generator a date-time format localizer backed by the emitter's DateTimeUtil.
	 */
	public static class BIRTExcelChartHelper implements ExcelChartHelper
	{
		public String localizeDateTimeFormat(String format, ULocale uLocale)
		{
			return DateTimeUtil.formatDateTime(format, uLocale);
		}
	}
    
    public static void generateChart(BookModel book, Object value,
    		ExtendedItemHandle itemHandle, ResultSetView resultSetView,
    		int startCol,int endCol,int startRow,int endRow) 
    		throws BirtException, F1Exception
    {
    	if( !isLiveChartSupported(value) )
    		return;

    	// The start column and row are lowered by one while the end bounds pass unchanged; e.g.
    	// startCol 2, startRow 3, endCol 4, endRow 5 give an anchor of (1, 2, 4, 5).
    	ShapeAnchor anchor = book.getDrawing().createShapeAnchor(startCol-1,startRow-1,endCol,endRow);
        
        XlsChartGenerator renderer = (XlsChartGenerator)value;
        
        // setUp has to run before formatExcelChart so the generator already holds the localizer
        // while formatting.
        renderer.setUp(new BIRTExcelChartHelper());
        
        ChartGraphic chartGraphic = (ChartGraphic)book.getDrawing().addChart(anchor).getGraphic();        
        
        ExcelChartResultSet chartResultSet = null;
        
        // Without a view the generator formats the chart with a null result set.
        if(resultSetView != null)
        	chartResultSet = new BirtExcelChartResultSet(itemHandle, resultSetView);
        
        renderer.formatExcelChart(chartGraphic, chartResultSet);
    }
    
    public static void generatePivotChart(BookModel book, Object value,
    		ExtendedItemDesign chartDesign, ResultSetView resultSetView,
    		Sheet sheet, Sheet pivotSheet, 
    		int startCol,int endCol,int startRow,int endRow,
    		PivotRange presetPivot, CrosstabReportItemHandle crosstab,
    		CrosstabBindings bindings) 
    		throws BirtException, F1Exception
    {
    	ExtendedItemHandle itemHandle = (ExtendedItemHandle)chartDesign.getHandle();
    	
    	if(!isLiveChartSupported(value))
    		return;

    	XlsChartGenerator renderer = (XlsChartGenerator)value;
    	renderer.setUp(new BIRTExcelChartHelper());
    	
    	// Generators without pivot support fall back to a plain chart; generateChart calls setUp
    	// again on the same generator.
    	if(!renderer.isPivotSupported())
    	{
    		generateChart(book,value,itemHandle,resultSetView,
    				startCol,endCol,startRow,endRow);
    		return;
    	}
    	
		ShapeAnchor anchor = book.getDrawing().createShapeAnchor(
				startCol - 1, startRow - 1, endCol, endRow);
		PivotRange pivot = presetPivot;
		try
		{
			// A preset pivot skips building and sheet switching, and the chart is attached to it
			// directly.
			if( pivot == null )
			{
				// Pivot content is written to the current sheet, so the pivot sheet is made
				// current first.
				book.setSheet(pivotSheet.getSheetNumber());
				
				if(crosstab != null)
				{
					// The crosstab path passes the fixed bounds 0, 1, 0, 1; a null result leaves
					// pivot null, so the finally block adds an empty chart.
					if( (pivot=ExcelPivotTableUtil.generatePivotTable(book, crosstab,
							chartDesign, resultSetView, 0, 1, 0, 1, bindings)) == null )
					{
						logger.log(Level.SEVERE, 
								"Failed to create shared pivot table!");
					}				
				}
				else
				{
					Range range = ExcelPivotTableUtil.getDataRange(book, resultSetView);
					// Row2 minus Row1 below 1 means the range covers a single row; the return
					// still runs the finally block, which sees pivot as null.
					if( range.getRow2()-range.getRow1() < 1 ) // no data found, an empty chart is created
						return;
					
					pivot = renderer.generatePivotRange(itemHandle, book, pivotSheet, range); 
					// The pivot is refreshed before the chart is attached to it in the finally
					// block.
					pivot.refresh();
				}				
			}
		}
		finally
		{
			// Runs on every exit, including the early return and exceptions, so the output sheet
			// is always restored before a chart is added to it.
			book.setSheet(sheet.getSheetNumber());
			
			if( pivot != null )
			{
				book.setSelection(0, 0, 0, 0);
				ChartGraphic chartGraphic = (ChartGraphic) book.getDrawing()
						.addPivotChart(pivot, true, anchor);
				// Pivot charts take their data from the pivot, so no result set is passed.
				renderer.formatExcelChart(chartGraphic, null);
			}
			else
			{
				ChartGraphic chartGraphic = (ChartGraphic) book.getDrawing()
						.addChart(anchor).getGraphic();
				renderer.formatEmptyChart(chartGraphic);
			}
		}
    }

    /**
     * Non-live values have no bindings and return null.
     */
    public static Set<String> getUsedBindings(Object value) throws BirtException
    {
    	if( isLiveChartSupported(value) )
    		return ((ExcelChartGenerator)value).getUsedBindings();
    	else
    		return null;
    }

    /**
     * Non-live values are reported as using embedded data.
     */
    public static boolean isEmbeddedDataUsed(Object value)
	{
    	if( isLiveChartSupported(value) )
    		return ((ExcelChartGenerator)value).isEmbeddedDataUsed();
    	else
    		return true;
   	}

    /**
     * Non-live values are never pivot charts.
     */
    public static boolean isPivotChart(Object value)
    {
    	if( isLiveChartSupported(value) )
    		return ((ExcelChartGenerator)value).isPivotChart();
    	else
    		return false;
    }
    
    public static boolean isChartInheritGroups(ExtendedItemHandle eih)
	{
		return ChartItemUtil.isChartInheritGroups(eih);
	}
    
    public static boolean isChartHaveGroups(ExtendedItemHandle eih)
	{
		// Only the grouping of the first base series definition decides the answer.
		Chart cm = ChartItemUtil.getChartFromHandle(eih);
		return ChartUtil.getBaseSeriesDefinitions(cm).get(0).getGrouping().isEnabled(); 
	}
    
    public static boolean isChartHaveSortings(ExtendedItemHandle eih)
	{
    	// Charts that inherit groups report no sortings without the model being inspected;
    	// otherwise any base or orthogonal series definition with a sorting set gives true.
    	if(isChartInheritGroups(eih))
    		return false;
    	
		Chart cm = ChartItemUtil.getChartFromHandle(eih);

		for(SeriesDefinition sd : ChartUtil.getBaseSeriesDefinitions(cm))
			if(sd.isSetSorting())
				return true;
		
		for(SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions(cm))
			if(sd.isSetSorting())
				return true;
		
		return false;
	}
    
    public static boolean isChartHaveFilters(ExtendedItemHandle eih)
	{
		// True when the handle has at least one filter.
		return eih.filtersIterator().hasNext();
	}
    
    public static boolean isLiveChartSupported(Object value)
	{
    	return value instanceof ExcelChartGenerator;
	}

	public static boolean isFormulaSupported(ExtendedItemHandle eih)
	{
		if(eih.getDataSet() == null) // chart does not use own data
			return !isChartHaveGroups(eih); // formulas not supported if chart has groups
		return true;
	}
}
