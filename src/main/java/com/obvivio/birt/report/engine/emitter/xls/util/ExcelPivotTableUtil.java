/*
 * Builds a spreadsheet pivot table from a report crosstab, using the result rows already written
 * to the workbook as its source list. It points a pivot definition at that list, places the
 * crosstab's row and column levels and its measures as pivot fields, and records which level or
 * measure each field came from. When a handler is supplied, it copies the crosstab cell styles,
 * number formats and grand total labels onto the pivot. Styling works by having the pivot model
 * select one part of the table and then formatting the book's current selection, so each select
 * call must come right before its apply call. Merged date dimensions become one grouped date
 * field, and the fields generated by that grouping are matched back to their levels.
 */
package com.obvivio.birt.report.engine.emitter.xls.util;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.DataSheetResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.i18n.Messages;
import com.obvivio.birt.report.engine.emitter.xls.writer.XlsColorContext;
import com.obvivio.birt.report.model.api.TimeDimensionHandle;
import com.f1j.ss.AlignFormat;
import com.f1j.ss.BookModel;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Range;
import com.f1j.ss.Sheet;
import com.f1j.ss.pivot.Area;
import com.f1j.ss.pivot.BaseFieldSettings;
import com.f1j.ss.pivot.DataSourceInfo;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldGroupDef;
import com.f1j.ss.pivot.FieldSettings;
import com.f1j.ss.pivot.InvalidArgumentException;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeDef;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.pivot.PivotRangeOptions;
import com.f1j.ss.pivot.SummaryFieldSettings;
import com.f1j.util.F1Exception;
import com.f1j.util.NumberFormat;
import com.ibm.icu.util.ULocale;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.format.DateFormatter;
import org.eclipse.birt.core.format.NumberFormatter;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.css.engine.value.DataFormatValue;
import org.eclipse.birt.report.engine.emitter.excel.DateTimeUtil;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.StyleBuilder;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.engine.layout.pdf.util.PropertyUtil;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.ComputedMeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.SortElementHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.w3c.dom.css.CSSValue;

/**
 * Utility class for creating pivot tables in excel.
 */

public class ExcelPivotTableUtil
{

	/**
	 * Shared logger, used at SEVERE when a date field cannot be grouped and when a column range
	 * cannot be resolved.
	 */
	protected static Logger logger = Logger.getLogger( ExcelPivotTableUtil.class.getName( ) );

	/**
	 * Generate pivot table with the bookModel and crosstab in context,
	 * starting from (startColumn, startRow) cell, to (endColumn, endRow) cell.
	 * 
	 * @param book
	 * @param handler
	 * @param resultSetView
	 * @param startColumn
	 * @param endColumn
	 * @param startRow
	 * @param endRow
	 * @param context
	 * @param colorContext
	 * @throws F1Exception
	 * @throws BirtException
	 */
	public static PivotRange generatePivotTable( BookModel book,
			PivotTableHandler handler, ResultSetView resultSetView,
			int startColumn, int endColumn, int startRow, int endRow,
			XlsContext context, XlsColorContext colorContext )
			throws F1Exception, BirtException
	{
		// Styling entry point: the handler supplies the crosstab and bindings, so crosstab, design
		// and bindings are passed as null and the full method fills them from the handler.
		return generatePivotTable( book, handler, null, null, resultSetView,
				startColumn, endColumn, startRow, endRow, context,
				colorContext, null );
	}
	
	
	public static PivotRange generatePivotTable( BookModel book,
			CrosstabReportItemHandle crosstab, ExtendedItemDesign design,
			ResultSetView resultSetView, int startColumn, int endColumn,
			int startRow, int endRow, CrosstabBindings crosstabBindings )
			throws F1Exception, BirtException
	{
		// Entry point without a handler: context and colorContext are null, so the full method
		// skips the grand total options, styles and labels, which all read those values.
		return generatePivotTable( book, null, crosstab, design,
				resultSetView, startColumn, endColumn, startRow, endRow,
				null, null, crosstabBindings );
	}
	
	
	/**
	 * Returns null when there is no crosstab or the source holds no data rows. Otherwise it
	 * applies the definition, lays out the fields under the book lock, rebuilds the pivot and
	 * returns it.
	 */
	public static PivotRange generatePivotTable( BookModel book,
			PivotTableHandler handler, CrosstabReportItemHandle crosstab, ExtendedItemDesign design,
			ResultSetView resultSetView, int startColumn, int endColumn,
			int startRow, int endRow, XlsContext context,
			XlsColorContext colorContext, CrosstabBindings crosstabBindings )
			throws F1Exception, BirtException
	{
		// Handler values override whatever crosstab and bindings the caller passed.
		if (handler != null)
		{
			crosstabBindings = handler.getCrosstabBindings();
			crosstab = handler.crosstab;
		}
		
		// With neither a handler nor a crosstab there is nothing to pivot, and no cell is written.
		if (crosstab == null)
			return null;
		
		// Generate data range
		Range dataRange = getDataRange( book, resultSetView );
		// No data
		if ( dataRange == null || dataRange.getRow2( ) - dataRange.getRow1( ) < 1 )
		{
			// A range whose row2 - row1 is below 1 holds at most the header row (rows 4..4 gives
			// 0). In that case the whole target block is merged and centred, it gets the empty
			// pivot message, and no pivot is built.
			CellFormat cellFormat = book.getCellFormat( startRow, startColumn,
					endRow, endColumn );
			cellFormat.align( ).setHorizontalAlignment(
					AlignFormat.eHorizontalCenter );
			cellFormat.align( ).setVerticalAlignment(
					AlignFormat.eVerticalCenter );
			cellFormat.align( ).setMergeCells( true );

			cellFormat.setCellFormats( book.getBook( ).getSheet(book.getSheet( )), startRow, startColumn, endRow, endColumn );
			book.setText( startRow, startColumn, Messages
					.getString( Messages.EMPTY_PIVOT_TABLE ) );
			return null;
		}

		// Moves the active cell to the target's top-left corner before the pivot model is fetched
		// and the definition is applied there.
		book.setActiveCell( startRow, startColumn );
		PivotRangeModel pr = book.getPivotRangeModel( );

		// Setup pivot range location
		PivotRangeDef def = pr.getPivotRangeDef( );
		DataSourceInfo dsi = def.getDataSourceInfo( );
		// The source is a plain list range whose first row holds the column headers, and the pivot
		// goes on the book's current sheet at (startRow, startColumn).
		dsi.setType( DataSourceInfo.EType.eList );
		dsi.setList( dataRange );
		def.setLocation( book.getBook().getSheet(book.getSheet( )), startRow, startColumn );
		def.setLocationType( PivotRangeDef.ELocationType.eExistingSheet );

		// Sets range pivot options
		PivotRangeOptions options = def.getOptions( );
		
		if (handler != null)
		{
			// The axes cross over: the pivot's row grand total follows the crosstab's column-axis
			// grand total, and its column grand total follows the row-axis one. A crosstab with no
			// measures gets neither.
			boolean hasMeasures = !crosstab.getAllMeasures( ).isEmpty( );
			options.setWantRowGrandTotal(hasMeasures && crosstab.getGrandTotal( ICrosstabConstants.COLUMN_AXIS_TYPE ) != null);
			options.setWantColumnGrandTotal(hasMeasures && crosstab.getGrandTotal( ICrosstabConstants.ROW_AXIS_TYPE ) != null);
			options.setDrillDownEnabled( true );
			// Auto format follows the context setting, so that setting needs a non-null context,
			// which only the handler path supplies.
			options.setUseAutoFormat( context.isAutoFitPivotTable() );
		}
		// The crosstab's empty-cell text replaces nulls only when it is non-empty; otherwise null
		// display is left at its default.
		String emptyValue = crosstab.getEmptyCellValue( );
		if ( emptyValue != null && emptyValue.length( ) > 0 )
		{
			options.setDisplayNullString( true );
			options.setNullString( emptyValue );
		}
		options.setAlwaysDisplayItems( true );
		def.setOptions( options );

		// Field layout can only start once the definition has been applied and the live pivot
		// range exists.
		PivotRange range = pr.applyPivotRangeDef( def );

		// The lock covers every field and style change and is released in finally even when a
		// mapping or styling call throws.
		book.getLock( );
		try
		{
			// Setup row dimensions
			Map<Field, LevelViewHandle> rowMapping = processAxis( crosstabBindings, crosstab, ICrosstabConstants.ROW_AXIS_TYPE, range,
					dataRange );
			// Setup column dimensions
			Map<Field, LevelViewHandle> colMapping = processAxis( crosstabBindings, crosstab, ICrosstabConstants.COLUMN_AXIS_TYPE, range,
					dataRange );
			// Setup measures / data area
			Map<Field, MeasureViewHandle> dataMapping = processMeasures( crosstab, range, resultSetView.getColumnNames( ));

			// Runs after the measures are added, because only then does the data header field
			// exist to be placed by the measure direction.
			validateMeasureDirection( crosstab, range );
			if (handler != null) {
				// Set styles where possible
				processStyles( book, crosstab, handler.table, pr, range,
						handler.getCellStyleCache( ), handler.getDataStyleCache( ),
						rowMapping, colMapping, dataMapping, colorContext, context.getLocale( ) );
			
				// Labels are written only for the totals switched on above, with the same axis
				// crossover: the row grand total label comes from the column-axis grand total.
				if ( options.wantRowGrandTotal( ) )
				{
					processGrandTotalLabels( book, crosstab, range, pr, handler, ICrosstabConstants.COLUMN_AXIS_TYPE );
				}
				if ( options.wantColumnGrandTotal( ) )
				{
					processGrandTotalLabels( book, crosstab, range, pr, handler, ICrosstabConstants.ROW_AXIS_TYPE );
				}
			}

		}
		finally
		{
			book.releaseLock( );
		}

		// Rebuilt after the lock is released, so the layout reflects every field and format change
		// made above.
		range.rebuild( );
		return range;
	}

	/**
	 * True when the crosstab has at least one row-axis dimension. The handler's crosstab must be
	 * non-null.
	 */
	public static boolean hasRowDimension( PivotTableHandler handler ) {
		CrosstabReportItemHandle crosstab = handler.crosstab;
		return crosstab.getDimensionCount( ICrosstabConstants.ROW_AXIS_TYPE ) != 0;
	}

	private static void processGrandTotalLabels( BookModel book,
			CrosstabReportItemHandle crosstab, PivotRange pivotRange,
			PivotRangeModel rangeModel, PivotTableHandler handler, int axisType ) throws F1Exception
	{
		// The boolean picks the row (true) or column grand total label. The model turns it into
		// the book's selection, which is read back on the next line.
		rangeModel.setPivotSelectionGrandTotal(pivotRange, axisType == ICrosstabConstants.ROW_AXIS_TYPE, PivotRangeModel.PivotSelectionType.LABEL);
		Range range = book.getSelectedRange();
		ILabelContent labelContent = null;
		if (axisType == ICrosstabConstants.ROW_AXIS_TYPE) {
			labelContent = handler.getGrandTotalRowLabelContent();
		}
		else {
			labelContent = handler.getGrandTotalColumnLabelContent();
		}
		if (labelContent != null) {
			// Only the top-left cell of the selected label range gets the text, written on the
			// first sheet of that range. A null label leaves the pivot's default text.
			range.getSheet( 0 ).setText(range.getRow1(), range.getCol1(), labelContent.getText());
		}
	}

	/**
	 * Styles are applied broadest first: whole table, then header, data, row area and column area.
	 * Later calls overwrite earlier ones on any cells where their selections overlap.
	 */
	private static void processStyles( BookModel book,
			CrosstabReportItemHandle crosstab, ITableContent tableContent, PivotRangeModel rangeModel,
			PivotRange range, Map<CrosstabCellHandle, IStyle> cellStyleCache,
			Map<DataItemHandle, IStyle> dataStyleCache, Map<Field, LevelViewHandle> rowMapping,
			Map<Field, LevelViewHandle> colMapping,
			Map<Field, MeasureViewHandle> dataMapping, XlsColorContext colorContext, ULocale locale ) throws F1Exception, BirtException
	{
		// Set style for entire table
		rangeModel.setPivotSelectionEntireTable(range, PivotRangeModel.PivotSelectionType.BOTH);
		// The table style skips borders because populateStyle also sets the inside borders for
		// every edge, which would draw that border between every cell of the table.
		IStyle tableStyle = tableContent.getComputedStyle( );
		applyStyle( book, tableStyle, true, null, colorContext, locale );

		// Set styles for the header cell
		IStyle cellStyle = cellStyleCache.get( crosstab.getHeader( ) );
		// The header style is keyed by the crosstab header cell. An InvalidArgumentException from
		// selecting the top-left area is swallowed, so the rest of the styling still runs.
		if ( cellStyle != null )
		{
			try
			{
				rangeModel.setPivotSelectionTopLeft( range );
				applyStyle( book, cellStyle, false, null, colorContext, locale );
			}
			catch ( InvalidArgumentException iae )
			{
				// Do nothing
			
		}}

		// Set styles for the data area
		processMeasureStyles( book, crosstab, cellStyleCache, dataStyleCache,
				rangeModel, range, dataMapping, colorContext, locale );

		// Set styles for the row area
		processAxisStyles( book, crosstab, cellStyleCache, dataStyleCache, rangeModel, range,
				rowMapping, PivotRange.EArea.row, colorContext, locale );

		// Set styles for the column area
		processAxisStyles( book, crosstab, cellStyleCache, dataStyleCache, rangeModel, range,
				colMapping, PivotRange.EArea.column, colorContext, locale );
	}


	/**
	 * For each field in the row or column area that maps to a level, this styles the level labels
	 * and field titles, the level's subtotal label and data, and the grand total data for each
	 * measure aggregated on the axis. After the loop it styles the axis grand total label.
	 */
	private static void processAxisStyles( BookModel book,
			CrosstabReportItemHandle crosstab, Map<CrosstabCellHandle, IStyle> cellStyleCache,
			Map<DataItemHandle, IStyle> dataStyleCache,
			PivotRangeModel rangeModel, PivotRange range,
			Map<Field, LevelViewHandle> mapping, PivotRange.EArea area, XlsColorContext colorContext,
			ULocale locale ) throws F1Exception, BirtException
	{
		Area targetArea = range.getArea( area );
		// With exactly one measure, subtotal and grand total data also get that measure's number
		// format. Otherwise applyStyle is used, which never writes a number format.
		boolean oneMeasureField = crosstab.getMeasureCount( ) == 1;
		if ( targetArea != null )
		{
			// Any area other than row is treated as the column axis, both for the aggregation
			// measures and for the grand total view.
			int axis = area == PivotRange.EArea.row ? ICrosstabConstants.ROW_AXIS_TYPE : ICrosstabConstants.COLUMN_AXIS_TYPE;
			for ( int i = 0; i < targetArea.getFieldCount( ); i++ )
			{
				Field fd = targetArea.getField( i );
				// Fields with no mapped level, such as the data header field, are skipped.
				LevelViewHandle lv = mapping.get( fd );
				if ( lv != null )
				{
					// Set style for the level header
					CrosstabCellHandle ch = lv.getCell( );
					IStyle cellStyle = cellStyleCache.get( ch );
					if ( cellStyle != null )
					{
						rangeModel.setPivotSelectionField( fd, PivotRangeModel.PivotSelectionType.LABEL );
						// The number format comes from the first data item in the level's header
						// cell, or is null when that item has no cached style or matching binding.
						DataStyle formatterStyle = getFirstDataFormatterStyle( crosstab, ch.getContents( ),
								dataStyleCache );
						CellFormat format = applyStyleWithNumberFormat( book, cellStyle, false, formatterStyle, colorContext, locale );
						// Field titles get their own format object, without a number format
						if ( format != null )
						{
							// Field titles are styled only when the label style changed something,
							// and again without a number format so titles keep general formatting.
							rangeModel.setPivotSelectionFieldTitles(fd);
							applyStyleWithNumberFormat( book, cellStyle, false, null, colorContext, locale );
						}
					}
					// Set style for the axis aggregation header
					if ( lv.getAggregationHeader( ) != null )
					{
						cellStyle = cellStyleCache.get( lv.getAggregationHeader( ) );
						if ( cellStyle != null )
						{
							// Subtotal label cells take the style of the level's aggregation
							// header cell.
							rangeModel.setPivotSelectionFieldSubtotal(fd, PivotRangeModel.PivotSubtotalType.DEFAULT, PivotRangeModel.PivotSelectionType.LABEL);
							applyStyle( book, cellStyle, false, null, colorContext, locale );
						}
						// Only the first aggregation measure decides the subtotal data style, even
						// when the level aggregates several measures.
						List aggregationMeasures = lv.getAggregationMeasures();
						if (!aggregationMeasures.isEmpty()) {
							// only the first aggregation is used for the subtotal style
							MeasureViewHandle measureView = (MeasureViewHandle) aggregationMeasures.get(0);
							// With isGrand false the cell sits where this level meets the
							// innermost level of the other axis, and it may be null when the level
							// or dimension name is missing.
							AggregationCellHandle measureCell = getAggregationCell( measureView, lv, false );
							cellStyle = cellStyleCache.get(measureCell);
							String dataType = measureView.getDataType();
							if ( cellStyle != null )
							{
								rangeModel.setPivotSelectionFieldSubtotal(fd, PivotRangeModel.PivotSubtotalType.DEFAULT, PivotRangeModel.PivotSelectionType.DATA);
								if (oneMeasureField) {
									applyStyleWithNumberFormat( book, cellStyle, false, new DataStyle(cellStyle, dataType), colorContext, locale );
								}
								else
								{
									applyStyle( book, cellStyle, false,
											new DataStyle( cellStyle, dataType ), colorContext, locale );
								}
							}
						}
					}
					// Every measure selects the same grand total data, so when several have styles
					// the last one applied stays on the cells. The loop runs again for each mapped
					// field of the area.
					List measures = crosstab.getAggregationMeasures( axis );
					for (int j = 0; j < measures.size( ); j++)
					{
						MeasureViewHandle measureView = (MeasureViewHandle) measures.get( j );
						// Set the grand total style
						AggregationCellHandle grandTotalCell = getAggregationCell( measureView, lv, true );
						IStyle grandTotalStyle = cellStyleCache.get(grandTotalCell);

						if ( grandTotalStyle != null )
						{
							rangeModel.setPivotSelectionGrandTotal( range, area == PivotRange.EArea.row, PivotRangeModel.PivotSelectionType.DATA );
							if (oneMeasureField) {
								applyStyleWithNumberFormat( book, grandTotalStyle, false, new DataStyle(grandTotalStyle, measureView.getDataType()), colorContext, locale );
							}
							else
							{
								applyStyle( book, grandTotalStyle, false,
										new DataStyle( grandTotalStyle,
												measureView.getDataType( ) ), colorContext,
										locale );
							}
						}
					}
				}
			}
			// Set the row or column grand total style
			CrosstabViewHandle view = crosstab.getCrosstabView( axis );
			// Grand total label style comes from the axis view's grand total cell and is applied
			// without a number format.
			if ( view != null && view.getGrandTotal( ) != null )
			{
				IStyle cellStyle = cellStyleCache.get( view.getGrandTotal( ) );
				if ( cellStyle != null )
				{
					rangeModel.setPivotSelectionGrandTotal( range, axis == ICrosstabConstants.ROW_AXIS_TYPE, PivotRangeModel.PivotSelectionType.LABEL );
					applyStyle( book, cellStyle, false, null, colorContext, locale );
				}
			}
		}
	}
	
	/**
	 * For each data-area field mapped to a measure, this formats the data cells with the measure
	 * cell's style and number format, and formats the measure header labels with the header cell's
	 * style.
	 */
	private static void processMeasureStyles( BookModel book,
			CrosstabReportItemHandle crosstab, Map<CrosstabCellHandle, IStyle> cellStyleCache,
			Map<DataItemHandle, IStyle> dataStyleCache,
			PivotRangeModel rangeModel, PivotRange range,
			Map<Field, MeasureViewHandle> mapping, XlsColorContext colorContext,
			ULocale locale ) throws F1Exception, BirtException
	{
		Area targetArea = range.getArea( PivotRange.EArea.data );
		if ( targetArea != null )
		{
			for ( int i = 0; i < targetArea.getFieldCount( ); i++ )
			{
				Field fd = targetArea.getField( i );
				MeasureViewHandle mv = mapping.get( fd );
				if ( mv != null )
				{
					// Set style for the measure cell(s)
					CrosstabCellHandle ch = mv.getCell( );
					IStyle cellStyle = cellStyleCache.get( ch );
					if ( cellStyle != null )
					{
						rangeModel.setPivotSelectionField( fd, PivotRangeModel.PivotSelectionType.DATA );
						DataStyle formatterStyle = getFirstDataFormatterStyle( crosstab, ch.getContents( ),
								dataStyleCache );
						// The number format comes from the first data item in the measure cell.
						// Without a cached style and binding type for it, only the visual style is
						// applied.
						applyStyleWithNumberFormat( book, cellStyle, false, formatterStyle, colorContext, locale );
					}
					
					// Set style for the header cell(s)
					ch = mv.getHeader( );
					if (ch != null) {
						cellStyle = cellStyleCache.get(ch );
						if ( cellStyle != null )
						{
							rangeModel.setPivotSelectionField( fd, PivotRangeModel.PivotSelectionType.LABEL );
							applyStyle( book, cellStyle, false, null, colorContext, locale );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Applies one style to every field's data in the area, to each field's subtotal data when
	 * subtotals are on, and to the grand total data when the matching crosstab view has a grand
	 * total.
	 */
	private static void applyStyleToDataArea( BookModel book, CrosstabReportItemHandle crosstab, IStyle cellStyle, DataStyle formatterStyle,
			PivotRangeModel rangeModel, PivotRange range, PivotRange.EArea area,
			XlsColorContext colorContext, ULocale locale )
			throws F1Exception
	{
		Area targetArea = range.getArea( area );
		if ( targetArea != null )
		{
			for ( int i = 0; i < targetArea.getFieldCount( ); i++ )
			{
				Field fd = targetArea.getField( i );
				rangeModel.setPivotSelectionField( fd,
						PivotRangeModel.PivotSelectionType.DATA );
				applyStyle( book, cellStyle, false, formatterStyle, colorContext, locale );
				
				
				if ( fd.getFieldSettings( ).getSubtotalType( ) != FieldSettings.ESubtotalType.eNone )
				{
					rangeModel.setPivotSelectionFieldSubtotal( fd, PivotRangeModel.PivotSubtotalType.DEFAULT, PivotRangeModel.PivotSelectionType.DATA );
					applyStyle( book, cellStyle, false, formatterStyle, colorContext, locale );
				}
			}
			// Areas other than row resolve to the column axis when looking up the crosstab view.
			int axis = area == PivotRange.EArea.row ? ICrosstabConstants.ROW_AXIS_TYPE : ICrosstabConstants.COLUMN_AXIS_TYPE;
			CrosstabViewHandle view = crosstab.getCrosstabView(axis);
			if ( view != null && view.getGrandTotal( ) != null )
			{
				rangeModel.setPivotSelectionGrandTotal(
						range,
						area == PivotRange.EArea.row,
						PivotRangeModel.PivotSelectionType.DATA );
				applyStyle( book, cellStyle, false, formatterStyle, colorContext, locale );
			}
			
		}
	}

	/**
	 * Formats whatever the book currently has selected. A null return means the style set nothing,
	 * and the selection is left unchanged.
	 */
	private static CellFormat applyStyle( BookModel book, IStyle cellStyle, boolean ignoreBorder,
			DataStyle formatterStyle, XlsColorContext colorContext,
			ULocale locale ) throws F1Exception
	{
		Range selectedRange = book.getSelectedRange( );
		CellFormat format = populateStyle( selectedRange, cellStyle, ignoreBorder,
				formatterStyle, colorContext, locale, false );
		if (format != null) {
			selectedRange.setCellFormat( format );
		}
		return format;
	}
	
	/**
	 * Same as applyStyle, except that a number format derived from formatterStyle is written as
	 * well.
	 */
	private static CellFormat applyStyleWithNumberFormat( BookModel book, IStyle cellStyle, boolean ignoreBorder,
			DataStyle formatterStyle, XlsColorContext colorContext,
			ULocale locale ) throws F1Exception
	{
		Range selectedRange = book.getSelectedRange( );
		CellFormat format = populateStyle( selectedRange, cellStyle, ignoreBorder,
				formatterStyle, colorContext, locale, true );
		if ( format != null )
		{
			selectedRange.setCellFormat( format );
		}
		return format;
	}

	/**
	 * Starts from the selection's current format, so properties the style does not set keep their
	 * existing values. It returns that format only when at least one property was set.
	 */
	private static CellFormat populateStyle( Range range, IStyle preprocessedStyle, boolean ignoreBorder, DataStyle formatterStyle,
			XlsColorContext colorContext, ULocale locale, boolean withNumberFormat) throws F1Exception
	{
		CellFormat style = range.getCellFormat( );
		boolean changed = false;
		
		{
			// background color
			Color backColor = PropertyUtil.getColor( preprocessedStyle.getProperty( IStyle.STYLE_BACKGROUND_COLOR ));
			// The colour is set as both back and fore colour with a solid pattern, so the fill
			// looks the same whatever pattern the cell had.
			if ( backColor != null )
			{
				int rgb = colorContext.getXlsColor( backColor );
				style.fill( ).setBackColor( rgb );
				style.fill( ).setForeColor( rgb );
				style.fill( ).setSolid( );
				changed = true;
			}
			// horizontal alignment
			com.f1j.paint.AlignFormat.EHorizontal halign = null;
			// Alignment prefers the data item's style and falls back to the cell style when the
			// data item gives none or an unrecognised value.
			if (formatterStyle != null && formatterStyle.style != null)
				halign = getHorizontalAlignment( formatterStyle.style.getTextAlign( ) );
			if ( halign != null )
			{
				style.align( ).setHorizontalAlignment( halign );
				changed = true;
			}
			else
			{
				halign = getHorizontalAlignment( preprocessedStyle.getTextAlign( ) );
				if ( halign != null )
				{
					style.align( ).setHorizontalAlignment( halign );
					changed = true;
				}
			}
			// vertical alignment
			com.f1j.paint.AlignFormat.EVertical valign = null;
			if (formatterStyle != null && formatterStyle.style != null)
				valign = getVerticalAlignment( formatterStyle.style.getVerticalAlign( ) );
			if ( valign != null )
			{
				style.align( ).setVerticalAlignment( valign );
				changed = true;
			}
			else
			{
				valign = getVerticalAlignment( preprocessedStyle.getVerticalAlign( ) );
				if ( valign != null )
				{
					style.align( ).setVerticalAlignment( valign );
					changed = true;
				}	
			}	
			
			// font name
			String fontName = preprocessedStyle.getFontFamily( );
			if ( fontName != null )
			{
				style.font( ).setName( fontName );
				changed = true;
			}
			// font color
			Color fontColor = PropertyUtil.getColor( preprocessedStyle.getProperty( IStyle.STYLE_COLOR ) );
			if ( fontColor != null )
			{
				int rgb = colorContext.getXlsColor( fontColor );
				style.font( ).setColor( rgb );
				changed = true;
			}

			// font size
			float ftSize = StyleBuilder.convertFontSize( preprocessedStyle.getProperty( IStyle.STYLE_FONT_SIZE ) );
			// A converted size of 0 means no usable size was given, and the current size is kept.
			if ( ftSize != 0 )
			{
				style.font( ).setSizePoints( ftSize );
				changed = true;
			}
			// font style
			String ftStyle = preprocessedStyle.getFontStyle( );
			// Italic, bold, underline and strikeout are only ever turned on here, never cleared.
			// Italic and bold compare case-insensitively, while underline and line-through need
			// the exact lowercase word.
			if ( "italic".equalsIgnoreCase( ftStyle ) )
			{
				style.font( ).setItalic( true );
				changed = true;
			}
			// font weight
			String ftWeight = preprocessedStyle.getFontWeight( );
			if ( "bold".equalsIgnoreCase( ftWeight ) )
			{
				style.font( ).setBold( true );
				changed = true;
			}
			// text underline
			String txUnderline = preprocessedStyle.getTextUnderline( );
			if ( "underline".equals( txUnderline ) )
			{
				style.setFontUnderline( true );
				changed = true;
			}
			// text line through
			String txLineThrough = preprocessedStyle.getTextLineThrough( );
			if ( "line-through".equals( txLineThrough ) )
			{
				style.setFontStrikeout( true );
				changed = true;
			}
			
			// Each edge needs both a recognised style and a colour. Top and bottom also set the
			// inside horizontal border, and left and right the inside vertical one, so a
			// multi-cell selection gets interior lines. When both are present, bottom overwrites
			// what top set inside, and right overwrites left.
			if (!ignoreBorder) {
				// border top
				BorderFormat.EStyle bdStyle = getBorderStyle(preprocessedStyle.getProperty(IStyle.STYLE_BORDER_TOP_WIDTH), preprocessedStyle.getBorderTopStyle( ));
				BorderFormat border = style.border( );
				if (bdStyle != null) {
					Color bdColor = PropertyUtil.getColor(preprocessedStyle.getProperty(IStyle.STYLE_BORDER_TOP_COLOR));
					if (bdColor != null) {
						int rgbColor = colorContext.getXlsColor( bdColor );
						border.setStyleAndColor(BorderFormat.eBorderTop, bdStyle, rgbColor);
						border.setStyleAndColor( BorderFormat.eBorderInsideHoriz, bdStyle, rgbColor );
						changed = true;
					}
				}
				
				// border bottom
				bdStyle = getBorderStyle(preprocessedStyle.getProperty(IStyle.STYLE_BORDER_BOTTOM_WIDTH), preprocessedStyle.getBorderBottomStyle( ));
				if (bdStyle != null) {
					Color bdColor = PropertyUtil.getColor(preprocessedStyle.getProperty(IStyle.STYLE_BORDER_BOTTOM_COLOR));
					if (bdColor != null) {
						int rgbColor = colorContext.getXlsColor( bdColor );
						border.setStyleAndColor(BorderFormat.eBorderBottom, bdStyle, rgbColor);
						border.setStyleAndColor( BorderFormat.eBorderInsideHoriz, bdStyle, rgbColor );
						changed = true;
					}
				}
				
				// left border
				bdStyle = getBorderStyle(preprocessedStyle.getProperty(IStyle.STYLE_BORDER_LEFT_WIDTH), preprocessedStyle.getBorderLeftStyle( ));
				if (bdStyle != null) {
					Color bdColor = PropertyUtil.getColor(preprocessedStyle.getProperty(IStyle.STYLE_BORDER_LEFT_COLOR));
					if (bdColor != null) {
						int rgbColor = colorContext.getXlsColor( bdColor );
						border.setStyleAndColor(BorderFormat.eBorderLeft, bdStyle, rgbColor);
						border.setStyleAndColor( BorderFormat.eBorderInsideVert, bdStyle, rgbColor );
						changed = true;
					}
				}
				
				// right border
				
				bdStyle = getBorderStyle(preprocessedStyle.getProperty(IStyle.STYLE_BORDER_RIGHT_WIDTH), preprocessedStyle.getBorderRightStyle( ));
				if (bdStyle != null) {
					Color bdColor = PropertyUtil.getColor(preprocessedStyle.getProperty(IStyle.STYLE_BORDER_RIGHT_COLOR));
					if (bdColor != null) {
						int rgbColor = colorContext.getXlsColor( bdColor );
						border.setStyleAndColor(BorderFormat.eBorderRight, bdStyle, rgbColor);
						border.setStyleAndColor( BorderFormat.eBorderInsideVert, bdStyle, rgbColor );
						changed = true;
					}
				}				

			}
			
			// The binding's data type picks the branch. Integer, float and decimal share one
			// branch, and any other type leaves the number format untouched.
			if (withNumberFormat && formatterStyle != null) {
				NumberFormat numberFormat = style.number();
				String fmt = null;
				ULocale fmtLocale = locale;
				if ( "integer".equals(formatterStyle.dataType)
						|| "float".equals(formatterStyle.dataType)
						|| "decimal".equals(formatterStyle.dataType)) {
					// The report pattern goes through NumberFormatter to get a format code and is
					// then adapted to a spreadsheet pattern, using the data format's number locale
					// when it has one.
					fmt = formatterStyle.style.getNumberFormat();
					DataFormatValue dataFormat = formatterStyle.style.getDataFormat();
					if (dataFormat != null && dataFormat.getNumberLocale() != null) {
						fmtLocale = new ULocale(dataFormat.getNumberLocale());
					}
					fmt = new NumberFormatter(fmt, fmtLocale).getFormatCode();
					fmt = ExcelUtil.formatNumberPattern(fmt, fmtLocale);
					
					if (fmt != null && fmt.length() > 0 && !"null".equals(fmt))
					{
						// The keywords percent, scientific and fixed map to fixed codes. Any other
						// pattern has its letters escaped first.
						if (fmt.equalsIgnoreCase("percent")) {
							numberFormat.setCustomFormat("###0.00%");
						}
						else if (fmt.equalsIgnoreCase("scientific")) {
							numberFormat.setCustomFormat("0.00E+00");
						}
						else if (fmt.equalsIgnoreCase("fixed")) {
							numberFormat.setCustomFormat("###0.00"); 
						}	
						else
						{
							fmt = preprocessNumberFormat(fmt);
							numberFormat.setCustomFormat(fmt);
						}	
					}
					else
					{
						// An empty result, or the literal text "null", falls back to General and
						// still counts as a change.
						numberFormat.setCustomFormat("General");
					}
					changed = true;
				}
				else if ("date-time".equals(formatterStyle.dataType)) {
					// A missing date-time pattern uses the named unformatted pattern. The pattern
					// is then localised, adjusted and parsed through the excel utilities before it
					// is set.
					fmt = formatterStyle.style.getDateTimeFormat();
					DataFormatValue dataFormat = formatterStyle.style.getDataFormat();
					if (dataFormat != null && dataFormat.getDateTimeLocale() != null) {
						fmtLocale = new ULocale(dataFormat.getDateTimeLocale());
					}
					if (fmt == null) {
						fmt = "DateTimeUnformatted";
					}
					fmt = new DateFormatter(fmt, fmtLocale).getLocalizedFormatCode();
					fmt =  ExcelUtil.updateFormat( fmt ); 
					fmt = ExcelUtil.parse(null, fmt, fmtLocale);
					fmt = DateTimeUtil.formatDateTime(fmt, fmtLocale);
					if (fmt != null && fmt.length() > 0 && !"null".equals(fmt))
						numberFormat.setCustomFormat(fmt);	
					else
						numberFormat.setCustomFormat("General");
						
					changed = true;
				}
				
				else if ("date".equals(formatterStyle.dataType)) {
					// Date falls back to the date-time pattern, then to the unformatted date name,
					// and uses the date-time locale.
					fmt = formatterStyle.style.getDateFormat();
					if (fmt == null)
						fmt = formatterStyle.style.getDateTimeFormat();
					
					DataFormatValue dataFormat = formatterStyle.style.getDataFormat();
					if (dataFormat != null && dataFormat.getDateTimeLocale() != null) {
						fmtLocale = new ULocale(dataFormat.getDateTimeLocale());
					}
					if (fmt == null) {
						fmt = "DateUnformatted";
					}
					fmt = new DateFormatter(fmt, fmtLocale).getLocalizedFormatCode();
					fmt =  ExcelUtil.updateFormat( fmt ); 
					fmt = ExcelUtil.parse(null, fmt, fmtLocale);
					fmt = DateTimeUtil.formatDateTime(fmt, fmtLocale);
					if (fmt != null && fmt.length() > 0 && !"null".equals(fmt))
						numberFormat.setCustomFormat(fmt);	
					else
						numberFormat.setCustomFormat("General");
						
					changed = true;
				}
				
				else if ("time".equals(formatterStyle.dataType)) {
					// Time follows the same fallbacks as date, ending at the unformatted time
					// name.
					fmt = formatterStyle.style.getTimeFormat();
					if (fmt == null)
						fmt = formatterStyle.style.getDateTimeFormat();
					
					DataFormatValue dataFormat = formatterStyle.style.getDataFormat();
					if (dataFormat != null && dataFormat.getDateTimeLocale() != null) {
						fmtLocale = new ULocale(dataFormat.getDateTimeLocale());
					}
					if (fmt == null) {
						fmt = "TimeUnformatted";
					}
					fmt = new DateFormatter(fmt, fmtLocale).getLocalizedFormatCode();
					fmt =  ExcelUtil.updateFormat( fmt ); 
					fmt = ExcelUtil.parse(null, fmt, fmtLocale);
					fmt = DateTimeUtil.formatDateTime(fmt, fmtLocale);
					if (fmt != null && fmt.length() > 0 && !"null".equals(fmt))
						numberFormat.setCustomFormat(fmt);	
					else
						numberFormat.setCustomFormat("General");
										
					changed = true;
				}
				
			}

		}
		// Null tells the callers not to write the format back onto the selection.
		if (changed) {
			return style;
		}
		else
			return null;
	}

	
	/**
	 * Puts a backslash before every ASCII letter except uppercase E, so the spreadsheet shows
	 * those letters as literal text. "General" in any case is returned unchanged. Example: "#,##0
	 * kg" becomes "#,##0 \k\g", "0.00E+00" stays as it is, and a lowercase "e" is escaped.
	 */
	private static String preprocessNumberFormat(String fmt) {
		if ("General".equalsIgnoreCase( fmt )) {
			return "General";
		}
		
		char[] chars = fmt.toCharArray();
		StringBuilder sb = new StringBuilder();
		
		// Escape letters other than the exponent marker
		for (char c : chars) {
			if (c != 'E' && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
				sb.append('\\');
			}

			sb.append( c );
		}
		
		return sb.toString();
	}

	/**
	 * Maps CSS text-align values. A null or unknown value returns null, which populateStyle treats
	 * as no alignment set.
	 */
	private static com.f1j.paint.AlignFormat.EHorizontal getHorizontalAlignment(
			String align )
	{
		if ("left".equals( align ))
		{
			return AlignFormat.eHorizontalLeft;
		}
		if ("right".equals( align ))
		{
			return AlignFormat.eHorizontalRight;
		}
		if ("center".equals( align ))
		{
			return AlignFormat.eHorizontalCenter;
		}
		if ("justify".equals( align ))
		{
			return AlignFormat.eHorizontalJustify;
		}
		return null;
	}

	/**
	 * CSS "middle" maps to vertical centre. Any other value returns null.
	 */
	private static com.f1j.paint.AlignFormat.EVertical getVerticalAlignment(
			String align)
	{
		if ("top".equals( align ))
		{
			return AlignFormat.eVerticalTop;
		}
		if ("bottom".equals( align ))
		{
			return AlignFormat.eVerticalBottom;
		}
		if ("middle".equals( align ))
		{
			return AlignFormat.eVerticalCenter;
		}
		return null;
	}
	
	/**
	 * Combines the CSS style with the weight (1 to 3) from getBorderWeight. Solid gives thin,
	 * medium or thick, dashed 3 gives medium dashed, and dotted 2 or 3 gives medium dash-dot.
	 * Double ignores the width. Any other style, or a weight outside 1 to 3, returns null, so no
	 * border is set.
	 */
	private static BorderFormat.EStyle getBorderStyle(CSSValue borderWidth, String borderStyle) {
		if ("solid".equals( borderStyle ))
		{
			int weight = getBorderWeight(borderWidth);
			switch (weight) {
			case 1: return BorderFormat.EStyle.THIN;
			case 2: return BorderFormat.EStyle.MEDIUM;
			case 3: return BorderFormat.EStyle.THICK;
			}
		}
		else if ("dashed".equals( borderStyle ))
		{
			int weight = getBorderWeight(borderWidth);
			switch (weight) {
			case 1: return BorderFormat.EStyle.DASHED;
			case 2: return BorderFormat.EStyle.MEDIUM_DASHED;
			case 3: return BorderFormat.EStyle.MEDIUM_DASHED;
			}
		}
		else if ("dotted".equals( borderStyle ))
		{
			int weight = getBorderWeight(borderWidth);
			switch (weight) {
			case 1: return BorderFormat.EStyle.DOTTED;
			case 2: return BorderFormat.EStyle.MEDIUM_DASH_DOT;
			case 3: return BorderFormat.EStyle.MEDIUM_DASH_DOT;
			}
		}
		else if ("double".equals( borderStyle ))
		{
			return BorderFormat.EStyle.DOUBLE;
		}
		return null;
	}
	
	/**
	 * We assume we got a numeric border width.
	 */
	public static int getBorderWeight( CSSValue borderWidth )
	{
		// A null width, or any exception while converting it, gives 0, which getBorderStyle turns
		// into no border for every style except double.
		if (borderWidth != null)
		{
			try
			{
				int weight = PropertyUtil.getDimensionValue( borderWidth );
				return StyleBuilder.convertBorderWeight( weight );
			}
			catch (Exception ex)
			{
				ex.printStackTrace( );
			}
		}
		return 0;
	}

	/**
	 * Finds the data header field, checking the column area before the row area. "vertical"
	 * targets the row area and any other direction the column area. The field is added to the
	 * target area only when its orientation differs.
	 */
	private static void validateMeasureDirection(
			CrosstabReportItemHandle crosstab, PivotRange range )
			throws F1Exception
	{
		// Find the data header field, looking in the column area first.
		String measureDirection = crosstab.getMeasureDirection( );
		Field headField = findHeaderField( PivotRange.EArea.column, range );
		if (headField == null)
			headField = findHeaderField( PivotRange.EArea.row, range );

		// Move the data header to the area matching the measure direction
		if (headField != null) {
			PivotRange.EArea targetArea = "vertical".equals( measureDirection ) ? PivotRange.EArea.row : PivotRange.EArea.column; 
			if (headField.getOrientation( ) != targetArea)
			{
				Area ar = range.getArea( targetArea );
				ar.addField(headField);
			}
		}
		
	}

	/**
	 * Returns the first data field in the area, or null when the area is missing or has no data
	 * field.
	 */
	private static Field findHeaderField( PivotRange.EArea area,
			PivotRange range ) throws F1Exception
	{
		Area ar = range.getArea( area );
		if (ar != null)
		{
			for (int i = 0; i < ar.getFieldCount( ); i++)
			{
				Field fd = ar.getField( i );
				if (fd.isDataField())
				{
					return fd;
				}
			}
		}
		return null;
	}

	/**
	 * Adds each level of each dimension on the axis as a field, in crosstab order, and sets its
	 * sort, subtotal and show-all options. A time dimension with a merged binding goes to
	 * processMergedDate instead. Levels whose field name matches no pivot field are skipped. The
	 * returned map links area fields to levels for styling.
	 */
	private static Map<Field, LevelViewHandle> processAxis(
			CrosstabBindings crosstabBinding, CrosstabReportItemHandle crosstab,
			int axisType, PivotRange range, Range dataRange ) throws F1Exception
	{
		Area axisArea = range.getArea( axisType == ICrosstabConstants.ROW_AXIS_TYPE ? PivotRange.EArea.row : PivotRange.EArea.column );
		Map<Field, LevelViewHandle> mapping = new HashMap<Field, LevelViewHandle>( );
		LevelHandle mirrorStartingLevel = null;
		boolean mirrorStarted = false;

		CrosstabViewHandle crosstabView = crosstab.getCrosstabView( axisType );
		if (crosstabView != null) {
			mirrorStartingLevel = crosstabView.getMirroredStartingLevel();
		}
		
		for (int i = 0; i < crosstab.getDimensionCount( axisType ); i++)
		{
			DimensionViewHandle dv = crosstab.getDimension( axisType, i );
			DimensionHandle dimension = dv.getCubeDimension( );
			MergedDateBinding mergedBinding;
			if (dimension.isTimeType() || dimension instanceof TimeDimensionHandle)
			{
				// if merged, add the merged setting
				// if not, fall through
				mergedBinding = crosstabBinding.getMergedLevelBinding( dv );
				if ( mergedBinding != null )
				{
					if ( processMergedDate( mergedBinding, axisArea, range, dataRange,
							mirrorStartingLevel, mapping ) ) continue;
				}
			}
			// Not merged dates, continue to populate simple fields.
			for (int j = 0; j < dv.getLevelCount( ); j++)
			{
				LevelViewHandle lv = dv.getLevel( j );
				// Levels are matched to the mirrored starting level by identity. Once it is
				// reached, that level and every later level on this axis, including those in later
				// dimensions, show all items.
				if ( mirrorStartingLevel != null && mirrorStartingLevel == lv.getCubeLevel())
				{
					mirrorStarted = true;
				}

				String fieldName = findFieldName( lv );
				if (fieldName != null)
				{
					Field fd = range.getField( fieldName );
					if (fd != null)
					{
						axisArea.addField( fd );
						FieldSettings fds = fd.getFieldSettings( );
						setupSortOption( lv, fds );
						setSubtotal( fds, lv );
						if ( mirrorStarted )
						{
							fds.setShowAllItems( true );
						}

						fd.setFieldSettings( fds );
						// The key is the area's newly appended field, because the styling code
						// looks levels up by the fields it reads back from the area.
						mapping.put( axisArea.getField( axisArea.getFieldCount( ) - 1 ),
								lv );
					}
				}
			}
		}
		return mapping;
	}

	/**
	 * Retrieves the sorting direction from the ascending or descending value
	 * attributed to the given level view handle.
	 * 
	 * @param level
	 * @return direction
	 */
	public static String getSortDirection( LevelViewHandle level )
	{
		// A sort applies to a level only when its key names the cube level in one of two forms:
		// for a level named Year, data["Year"] or [Year]. The first match wins, and null means no
		// matching sort.
		String direction = null;
		for ( Iterator<?> sorts = level.sortsIterator( ); sorts.hasNext( ); )
		{
			SortElementHandle sortElementHandle = (SortElementHandle) sorts.next( );

			String key = sortElementHandle.getKey( );
			LevelHandle cubeLevel = level.getCubeLevel( );

			String name = cubeLevel.getName( );
			if (key != null && ( key.equals( "data[\"" + name + "\"]" ) || key.equals( "[" + name + "]" ) ))
			{
				direction = sortElementHandle.getDirection( );
				break;
			}
		}
		return direction;
	}

	/**
	 * Subtotals are off when the level has no aggregation header or the header aggregates no
	 * measures. Otherwise they are automatic.
	 */
	private static void setSubtotal(
			FieldSettings fds, LevelViewHandle lv )
	{
		if ( lv.getAggregationHeader( ) == null )
		{
			fds.setSubtotalType( FieldSettings.ESubtotalType.eNone );
		}
		else
		{
			boolean sameFunction = true;
			
			List<MeasureViewHandle> measureViews = lv.getAggregationMeasures( );
			if (measureViews.isEmpty( ))
			{
				fds.setSubtotalType( FieldSettings.ESubtotalType.eNone );
				return;
			}
			if ( sameFunction )
			{
				fds.setSubtotalType( FieldSettings.ESubtotalType.eAutomatic );
			}
		}
	}

	/**
	 * Returns the other axis for row or column, and NO_AXIS_TYPE for any other value.
	 */
	private static int getOppositeAxisType(int axisType)
	{
		switch(axisType) {
		case ICrosstabConstants.ROW_AXIS_TYPE: return ICrosstabConstants.COLUMN_AXIS_TYPE;
		case ICrosstabConstants.COLUMN_AXIS_TYPE: return ICrosstabConstants.ROW_AXIS_TYPE;
		}
		return ICrosstabConstants.NO_AXIS_TYPE;
	}
	
	/**
	 * Returns the specific aggregation cell associated with the
	 * measure/level pair
	 * 
	 * @param measureView
	 * @param levelView
	 * @param isGrand
	 *            if the cell is for a grand total
	 * @return the aggregation cell
	 */
	public static AggregationCellHandle getAggregationCell( MeasureViewHandle measureView, LevelViewHandle levelView, boolean isGrand )
	{
		// The cell is looked up by the innermost level of the innermost dimension on the opposite
		// axis. For a row level Country in dimension Geo, with Date/Quarter innermost on the
		// columns, it is the cell at (Geo, Country) × (Date, Quarter).
		String rowDimension = null, rowLevel = null, colDimension = null, colLevel = null;
		CrosstabReportItemHandle crosstab = levelView.getCrosstab( );

		// Aggregation cell is on counter axis of levelView
		int axisType = levelView.getAxisType( );

		int counterAxisType = getOppositeAxisType( levelView.getAxisType( ) );
		DimensionViewHandle counterDimension = crosstab.getDimension( counterAxisType,
				crosstab.getDimensionCount( counterAxisType ) - 1 );
		String counterDimensionName = null;
		String counterLevelName = null;

		// When the opposite axis yields no dimension, its names stay null in the lookup.
		if ( counterDimension != null )
		{
			counterDimensionName = counterDimension.getCubeDimensionName( );
			counterLevelName = counterDimension.getLevel( counterDimension.getLevelCount( ) - 1 )
					.getCubeLevelName( );

		}
		DimensionViewHandle dimensionView = (DimensionViewHandle) levelView.getContainer( );

		String dimensionName = dimensionView.getCubeDimensionName( );
		String levelName = levelView.getCubeLevelName( );

		// A subtotal cell needs both names. A grand total does not, because both names are cleared
		// below.
		if ( !isGrand && ( levelName == null || dimensionName == null ) )
		{
			return null;
		}

		if ( isGrand )
		{
			// For a grand total, this level's own dimension and level are nulled on either axis,
			// so the lookup finds the total across the whole axis.
			if ( axisType == ICrosstabConstants.ROW_AXIS_TYPE )
			{// row grand total
				dimensionName = null;
				levelName = null;
			}
			else if ( axisType == ICrosstabConstants.COLUMN_AXIS_TYPE )
			{// column grand total
				dimensionName = null;
				levelName = null;
			}
		}

		if ( axisType == ICrosstabConstants.ROW_AXIS_TYPE )
		{// row dimension, column aggregation
			rowDimension = dimensionName;
			rowLevel = levelName;
			colDimension = counterDimensionName;
			colLevel = counterLevelName;
		}
		else if ( axisType == ICrosstabConstants.COLUMN_AXIS_TYPE )
		{// row aggregation, column dimension
			colDimension = dimensionName;
			colLevel = levelName;
			rowDimension = counterDimensionName;
			rowLevel = counterLevelName;
		}
		return measureView.getAggregationCell( rowDimension,
				rowLevel,
				colDimension,
				colLevel );
	}

	/**
	 * Returns false only when the merged binding's field is missing, so the caller falls back to
	 * plain level fields. It returns true in every other case, including when grouping cannot be
	 * created, and then that dimension gets no further setup.
	 */
	private static boolean processMergedDate(
			MergedDateBinding mergedBinding, Area axisArea, PivotRange range,
			Range dataRange, LevelHandle mirrorStartingLevel, Map<Field, LevelViewHandle> mapping )
			throws F1Exception
	{
		String fieldName = mergedBinding.getName();
		Field fd = range.getField( fieldName );
		if (fd == null)
			return false;
		
		// Merged dates are implemented as a single field with date grouping
		axisArea.addField( fd );
		FieldGroupDef fgd = fd.createFieldGroupDef( );
		if ( fgd == null )
		{
			logger.log( Level.SEVERE, "Can't group on field" );
			return true;
		}
		// Months start disabled, and each level below then enables its own grouping unit.
		fgd.setWantsDefaultFinalValue( true );
		fgd.setWantsDefaultInitialValue( true );
		// Months stay disabled unless a month level enables them below
		fgd.setDateTypeEnabled( FieldGroupDef.EDateType.eMonths, false );
		
		DimensionViewHandle dv = mergedBinding.getDimension( );

		
		// Split the levels into those with a supported date time level type,
		// which enable the matching grouping, and all others.
		List<LevelViewHandle> groupedLevels = new ArrayList<LevelViewHandle>();
		List<LevelViewHandle> nonGroupedLevels = new ArrayList<LevelViewHandle>();
		for ( int i = 0; i < dv.getLevelCount( ); i++ )
		{
			LevelViewHandle lv = dv.getLevel( i );
			// Level types without a grouping unit, such as week or day-of-week, are added as
			// ordinary fields instead.
			FieldGroupDef.EDateType dateType = ESS_DATE_TYPE_MAPPING.get( lv.getCubeLevel( )
					.getDateTimeLevelType( ) );
			if ( dateType != null )
			{
				fgd.setDateTypeEnabled( dateType, true );
				groupedLevels.add( lv );
			}
			else
			{
				nonGroupedLevels.add( lv );
			}
				
		}
		// Applying the group def makes the pivot generate extra date fields in the axis area, and
		// these are matched to levels below.
		fd.applyFieldGroupDef( fgd );
		
		// Sorts coarse to fine by DATE_TIME_LEVEL_TYPES, so month, year becomes year, month.
		Collections.sort( groupedLevels, new LevelDateTypeComparator() );
		
		Map<LevelViewHandle, Field> levelToField = new HashMap<LevelViewHandle, Field>(axisArea.getFieldCount( ));
		// Every grouped level but the last is paired with the area field at the same index, and
		// the finest level with the area's last field. For year, quarter and month: year gets
		// field 0, quarter field 1, and month the last field.
		for (int i = 0; i < groupedLevels.size( ) - 1; i++)
		{
			LevelViewHandle level = groupedLevels.get( i );
			Field field = axisArea.getField( i );
			
			levelToField.put( level, field );
			mapping.put( field, level );
		}
		LevelViewHandle level = groupedLevels.get( groupedLevels.size( ) - 1 );
		Field field = axisArea.getField( axisArea.getFieldCount( ) - 1 );
		
		levelToField.put( level, field );
		mapping.put( field, level );

		// populate non grouped levels
		for (LevelViewHandle lv : nonGroupedLevels) {
			fieldName = findFieldName( lv );
			if ( fieldName == null )
			{
				continue;
			}
			fd = range.getField( fieldName );
			if ( fd == null )
			{
				continue;
			}
			axisArea.addField( fd );
			levelToField.put( lv, fd );
			FieldSettings fds = fd.getFieldSettings( );
			setupSortOption( lv, fds );
			setSubtotal( fds, lv );
			fd.setFieldSettings( fds );
			mapping.put( axisArea.getField( axisArea.getFieldCount( ) - 1 ), lv );
		}
		
		// The fields are reordered first and then configured and renamed, with levelToField
		// supplying each level's field.
		reorderGroupedFields(mergedBinding, levelToField, axisArea);
		// Fix field name in the data area
		processGroupedFields(mergedBinding, levelToField, range, dataRange, mirrorStartingLevel);
		
		return true;
	}
	
	/**
	 * For each level of the merged dimension, this sets show-all on the mirrored starting level,
	 * then subtotal and sort, and gives the field the level's binding name.
	 */
	private static void processGroupedFields(MergedDateBinding mergedBinding, Map<LevelViewHandle, Field> levelToField, PivotRange range, Range dataRange,
			LevelHandle mirrorStartingLevel) throws F1Exception
	{
		DimensionViewHandle dv = mergedBinding.getDimension( );
		Sheet dataSheet = dataRange.getSheet( 0 );
		
		for (int i = 0; i < dv.getLevelCount( ); i++)
		{
			LevelViewHandle level = dv.getLevel( i );
			String originalLevelName = findFieldName( level );
			Field field = levelToField.get(level);
			FieldSettings fieldSettings = field.getFieldSettings( );

			// Only the exact mirrored starting level is matched here, unlike processAxis, which
			// also flags the levels after it.
			if ( mirrorStartingLevel == level.getCubeLevel( ) )
			{
				fieldSettings.setShowAllItems( true );
			}

			setSubtotal( fieldSettings, level );

			setupSortOption( level, fieldSettings );
			field.setFieldSettings( fieldSettings );
			// Rename the field to the original level name when they differ
			if (originalLevelName != null && !originalLevelName.equals(field.getName()))
			{
				
				// Rename the field currently holding that name, and its
				// header in the data sheet, out of the way
				
				Field realField = range.getField(originalLevelName);
				// Any field already holding the target name is renamed "__name_part" (Month
				// becomes "__Month_part"). The first header cell in the data sheet with the old
				// name is renamed too, so that field's name and its source header still match.
				if (realField != null) {
					String realFieldName = realField.getName();
					realField.setName("__" + realFieldName + "_part");
					for (int dataCol = dataRange.getCol1(); dataCol <= dataRange.getCol2(); dataCol++)
					{
						if (realFieldName.equals(dataSheet.getText( dataRange.getRow1(), dataCol)))
						{
							dataSheet.setText( dataRange.getRow1(), dataCol, realField.getName() );
							break;
						}
					}
				}
				field.setName(originalLevelName);
			}
		}
	}

	/**
	 * "desc" and "asc" are matched case-insensitively. No sort, or any other value, keeps data
	 * source order.
	 */
	private static void setupSortOption( LevelViewHandle level,
			FieldSettings fieldSettings )
	{
		String direction = getSortDirection( level );
		FieldSettings.EAutoSortOption sortDirection = FieldSettings.EAutoSortOption.eDataSourceOrder;

		if ( "desc".equalsIgnoreCase( direction ) )
		{
			sortDirection = FieldSettings.EAutoSortOption.eDescending;
		}
		else if ( "asc".equalsIgnoreCase( direction ) )
		{
			sortDirection = FieldSettings.EAutoSortOption.eAscending;
		}
		fieldSettings.setAutoSortOption(sortDirection);
	}
	
	/**
	 * Re-adds each level's field in the dimension's level order, so the axis shows them in
	 * crosstab order and not in grouping order.
	 */
	private static void reorderGroupedFields(MergedDateBinding mergedBinding, Map<LevelViewHandle, Field> levelToField, Area axisArea) throws F1Exception
	{
		DimensionViewHandle dv = mergedBinding.getDimension( );
		
		for (int i = 0; i < dv.getLevelCount( ); i++)
		{
			LevelViewHandle level = dv.getLevel( i );
			Field field = levelToField.get(level);
			axisArea.addField( field );
		}
	}
	
	/**
	 * Returns the result-set column of the first data item in the cell contents, or null when
	 * there is none.
	 */
	protected static String getFirstBindingName( List contents )
	{
		if ( contents != null )
		{
			for ( int i = 0; i < contents.size( ); i++ )
			{
				Object obj = contents.get( i );
				if ( obj instanceof DataItemHandle )
				{
					return ( (DataItemHandle) obj ).getResultSetColumn( );
				}
			}
		}
		return null;
	}

	/**
	 * Returns the aggregate function of the binding named by the first data item that has a
	 * matching binding, or null.
	 */
	protected static String getFirstBindingFunction( List bindings, List contents )
	{
		ComputedColumnHandle bind = getFirstBinding( bindings, contents );
		if (bind != null)
		{
			return bind.getAggregateFunction( );
		}
		return null;
	}

	/**
	 * Data items are tried in content order. For each one, the bindings are searched for an exact
	 * name match, and the first match is returned.
	 */
	private static ComputedColumnHandle getFirstBinding( List bindings, List contents )
	{
		if ( contents != null && bindings != null )
		{
			for ( int i = 0; i < contents.size( ); i++ )
			{
				Object obj = contents.get( i );
				if ( obj instanceof DataItemHandle )
				{
					String bindingName = ( (DataItemHandle) obj ).getResultSetColumn( );
					for ( int j = 0; j < bindings.size( ); j++ )
					{
						ComputedColumnHandle cch = (ComputedColumnHandle) bindings.get( j );
						if ( cch.getName( ).equals( bindingName ) )
						{
							return cch;
						}
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Pairs a data item's computed style with its binding's data type string. populateStyle builds
	 * number formats only for integer, float, decimal, date-time, date and time.
	 */
	public static final class DataStyle
	{
      public IStyle style;
      public String dataType;
      public DataStyle(IStyle style, String dataType) {
	     this.style = style;
	     this.dataType = dataType;
      }
	}
	
	/**
	 * Only the first data item in the contents is examined. It yields a result only when it has a
	 * cached style and a binding with the same name that has a data type; otherwise the result is
	 * null.
	 */
	public static DataStyle getFirstDataFormatterStyle (CrosstabReportItemHandle crosstab, List contents, Map<DataItemHandle, IStyle> dataStyleCache ) {

		if ( contents == null || dataStyleCache == null )
			return null;

		for ( int i = 0; i < contents.size( ); i++ )
		{
			Object obj = contents.get( i );
			if ( obj instanceof DataItemHandle )
			{
				IStyle style = dataStyleCache.get(obj);

				String dataType = null;
				if (style != null) {
					String bindingName = ( (DataItemHandle) obj ).getResultSetColumn();
					Iterator<ComputedColumnHandle> bindings =  ((ExtendedItemHandle) crosstab.getModelHandle()).columnBindingsIterator();
					// A null binding name or binding iterator leaves the loop, and the method
					// returns null.
					if ( bindingName == null || bindings == null )
						break;
					
					ComputedColumnHandle cch;
					while (bindings.hasNext()) {
						cch = bindings.next();
						if ( cch.getName( ).equals( bindingName ) )
						{
							dataType = cch.getDataType();
							break;
						}

					}
				}
					
				
				if (style != null && dataType != null)
					return new DataStyle(style, dataType);
				else
					return null;
			}
		}
		return null;
	}


	/**
	 * Uses the level cell's first data binding name, or the cube level name when the cell has no
	 * data item.
	 */
	protected static String findFieldName( LevelViewHandle lv )
	{
		String name = getFirstBindingName( lv.getCell( ).getContents( ) );
		if (name == null)
		{
			name = lv.getCubeLevelName( );
		}
		return name;
	}

	protected static String findFieldName( MeasureViewHandle mv, String[] availableNames )
	{

		String mvName = mv.getCubeMeasureName( );
		String name = null;
		if ( availableNames != null )
		{
			for ( int i = availableNames.length - 1; i >= 0; i-- )
			{
				if ( availableNames[i].equals( mvName + "@Cube" ))
				{
					name = availableNames[i];
					break;
				}
			}
		}
		if ( name == null )
		{
			name = getFirstBindingName( mv.getCell( ).getContents( ) );
		}
		if (name == null)
		{
			name = mvName;
		}
		return name;
	}

	private static BaseFieldSettings.EFunctionType findMeasureFunction( MeasureViewHandle mv )
			throws BirtException
	{
		return convertTotalAggregation( findMeasureFunctionName( mv ) );
	}
	
	/**
	 * Computed and calculated measures always use MAX. Otherwise the measure cell's binding
	 * function is used, or, failing that, the cube measure's function converted to its roll-up
	 * name. Null input returns null.
	 */
	public static String findMeasureFunctionName( MeasureViewHandle mv )
			throws AdapterException
	{
		if ( mv == null )
			return null;
		if ( mv instanceof ComputedMeasureViewHandle )
		{
			return "MAX";
		}
		else if ( mv.getCubeMeasure( ) != null
				&& mv.getCubeMeasure( ).isCalculated( ) )
		{
			return "MAX";
		}
		
		ExtendedItemHandle crosstab = (ExtendedItemHandle) mv.getCrosstabHandle( );
		List<ComputedColumnHandle> bindings = getCrosstabBindings( crosstab );
		String func = getFirstBindingFunction( bindings, mv.getCell( ).getContents( ) );				
		
		if ( func == null && mv != null && mv.getCubeMeasure( ) != null )
		{
			func = mv.getCubeMeasure( ).getFunction( );
			if ( func != null )
			{
				func = DataAdapterUtil.getRollUpAggregationName( func );
			}
		}
		return func;
	}

	/**
	 * Defaults to sum for a null or unrecognised function name. Recognised names are first
	 * normalised by the data adapter.
	 */
	private static BaseFieldSettings.EFunctionType convertTotalAggregation( String func ) throws AdapterException
	{
		BaseFieldSettings.EFunctionType targetFunc = BaseFieldSettings.EFunctionType.eSum;
		if ( func == null )
			return targetFunc;
		func = DataAdapterUtil.adaptModelAggregationType( func );
		
		if ( "SUM".equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eSum;
		}
		else if ( "COUNT".equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eCount;
		}
		else if ( "AVE".equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eAverage;
		}
		else if ( "MAX".equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eMax;
		}
		else if ( "MIN".equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eMin;
		}
		else if ( "STDDEV".equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eStdDev;
		}
		else if ( "VARIANCE".equals( func ) )
		{
			targetFunc = BaseFieldSettings.EFunctionType.eVar;
		}
		
		return targetFunc;
	}

	/**
	 * Copies the crosstab's column bindings into a list, which is empty when the iterator is null.
	 */
	protected static List<ComputedColumnHandle> getCrosstabBindings( ExtendedItemHandle crosstab )
	{
		Iterator itr = crosstab.columnBindingsIterator( );
		List<ComputedColumnHandle> bindings = new ArrayList<ComputedColumnHandle>( );
		if ( itr != null )
		{
			while ( itr.hasNext( ) )
			{
				ComputedColumnHandle cch = (ComputedColumnHandle) itr.next( );
				bindings.add( cch );
			}
		}
		return bindings;
	}

	/**
	 * For each measure with a matching pivot field, this adds the field to the data area, sets its
	 * summary function and a name distinct from the source columns, and maps it to the measure.
	 * Measures with no matching field are skipped.
	 */
	private static Map<Field, MeasureViewHandle> processMeasures( CrosstabReportItemHandle crosstab,
			PivotRange range, String[] availableNames) throws F1Exception,
			BirtException
	{
		Area dataArea = range.getArea( PivotRange.EArea.data );
		Map<Field, MeasureViewHandle> mapping = new HashMap<Field, MeasureViewHandle>( );
		for (int i = 0; i < crosstab.getMeasureCount( ); i++)
		{
			MeasureViewHandle mv = crosstab.getMeasure( i );
			String fieldName = findFieldName( mv, availableNames );

			if (fieldName != null)
			{
				Field fd = range.getField( fieldName );
				if (fd != null)
				{
					dataArea.addField( fd );
					// The data area's newly appended field, asserted to be a summary field, is the
					// one configured and used as the mapping key.
					fd = dataArea.getField( dataArea.getFieldCount( ) - 1 );
					assert(fd.isSummary( ));
					BaseFieldSettings.EFunctionType targetFunc = findMeasureFunction( mv );
					SummaryFieldSettings sfs = fd.getSummaryFieldSettings( );
					sfs.setFunction( targetFunc );
					// If a column has the same name as the measure, append spaces to the field name
					// in order to distinguish it.
					if (mv != null && mv.getCubeMeasureName() != null) {
						// Without this, a summary named like a source column would collide with
						// it, so the unique name step below is applied.
						sfs.setName( getUniqueFieldName(mv.getCubeMeasureName(), availableNames) );
					}
					fd.setSummaryFieldSettings( sfs );

					mapping.put( dataArea.getField( dataArea.getFieldCount( ) - 1 ),
							mv );
				}
			}
		}
		return mapping;

	}
	
	/**
	 * Appends a space until no available name matches case-insensitively. For Revenue, with
	 * columns "revenue" and "Revenue " present, the result is "Revenue" followed by two spaces.
	 */
	protected static String getUniqueFieldName( String measureName, String[] availableNames)
	{
		boolean hasDuplicate = false;
		for (String aname : availableNames) {
			if (aname.equalsIgnoreCase( measureName )) {
				hasDuplicate = true;
				break;
			}
		}
		if (hasDuplicate) {
			return getUniqueFieldName( measureName + ' ', availableNames );
		}
		else {
			return measureName;
		}
	}
	
	/**
	 * Maps cube date-time level types to grouping units. Day and day-of-month both map to days,
	 * and types not listed are left ungrouped.
	 */
	public static final Map<String, FieldGroupDef.EDateType> ESS_DATE_TYPE_MAPPING;
	
	static {
		ESS_DATE_TYPE_MAPPING = new HashMap<String, FieldGroupDef.EDateType>( );

		ESS_DATE_TYPE_MAPPING.put( "year", FieldGroupDef.EDateType.eYears );
		ESS_DATE_TYPE_MAPPING.put( "quarter", FieldGroupDef.EDateType.eQuarters );
		ESS_DATE_TYPE_MAPPING.put( "month", FieldGroupDef.EDateType.eMonths );
		ESS_DATE_TYPE_MAPPING.put( "day", FieldGroupDef.EDateType.eDays );
		ESS_DATE_TYPE_MAPPING.put( "day-of-month", FieldGroupDef.EDateType.eDays );
		ESS_DATE_TYPE_MAPPING.put( "hour", FieldGroupDef.EDateType.eHours );
		ESS_DATE_TYPE_MAPPING.put( "minute", FieldGroupDef.EDateType.eMinutes );
		ESS_DATE_TYPE_MAPPING.put( "second", FieldGroupDef.EDateType.eSeconds );
		// Lists the level types from coarsest to finest; the comparator sorts by index in this
		// list.
		List<String> dateTimeLevelTypes = new ArrayList<String>();
		dateTimeLevelTypes.add("year");
		dateTimeLevelTypes.add("quarter");
		dateTimeLevelTypes.add("month");
		dateTimeLevelTypes.add("week");
		dateTimeLevelTypes.add("week-of-month");
		dateTimeLevelTypes.add("week-of-year");
		dateTimeLevelTypes.add("day");
		dateTimeLevelTypes.add("day-of-week");
		dateTimeLevelTypes.add("day-of-month");
		dateTimeLevelTypes.add("day-of-year");
		dateTimeLevelTypes.add("hour");
		dateTimeLevelTypes.add("minute");
		dateTimeLevelTypes.add("second");

		// Assigned here, after the list is filled, and exposed read-only.
		DATE_TIME_LEVEL_TYPES = Collections.unmodifiableList(dateTimeLevelTypes);
		 
	}
	public static final List<String> DATE_TIME_LEVEL_TYPES;
	
	public static class LevelDateTypeComparator implements
			Comparator<LevelViewHandle>, Serializable
	{
		private static final long serialVersionUID = 1769996098697651858L;
		public LevelDateTypeComparator()
		{

		}
		/**
		 * Compares positions in DATE_TIME_LEVEL_TYPES. A type not in the list gets -1 and sorts
		 * before year.
		 */
		public int compare( LevelViewHandle lv1, LevelViewHandle lv2 )
		{
			//Sort according to the order in which the date time types are defined in this class
			return DATE_TIME_LEVEL_TYPES.indexOf( lv1.getCubeLevel( )
					.getDateTimeLevelType( ) )
					- DATE_TIME_LEVEL_TYPES.indexOf( lv2.getCubeLevel( )
							.getDateTimeLevelType( ) );
			
		}

	

	}
	
	/**
	 * Returns the source list for the pivot, including the header row. It returns null when the
	 * view has no columns or a column range cannot be resolved, and the caller then writes the
	 * empty pivot message.
	 */
	static Range getDataRange( BookModel book, ResultSetView result )
			throws F1Exception
	{
		// A data-sheet view supplies its whole range, header included, and automatic recalculation
		// is switched on in the book.
		if (result instanceof DataSheetResultSetView) { 
			book.getBook( ).setAutoRecalc( true );
			return FormulaUtil.getJBookRange( book, ((DataSheetResultSetView)result).getRange( ) );
		} 
		else if (result != null)
		{
			String[] cols = result.getColumnNames( );
			// find the data range indirectly
			if (cols != null && cols.length > 0 ) {
				try
				{
					// Otherwise the source is the bounding box of all the column ranges, widened
					// one row up for the header. Columns C5:C20 and D5:D20 give C4:D20 on the
					// first column's sheet. An EngineException is logged and leads to null.
					int minRow = Integer.MAX_VALUE, minCol = Integer.MAX_VALUE;
					int maxRow = -1, maxCol = -1;
					Range firstColumnRange = FormulaUtil.getJBookRange( book, result.getRange( cols[0] ) );
					Range subRange;
					for (int i = 0; i < cols.length; i++) {
						subRange = FormulaUtil.getJBookRange( book, result.getRange( cols[i] ) );
						minRow = Math.min( subRange.getRow1( ), minRow );
						minCol = Math.min( subRange.getCol1( ), minCol );
						maxRow = Math.max( subRange.getRow2( ), maxRow );
						maxCol = Math.max( subRange.getCol2( ), maxCol );
					}
					// subtract a row to obtain the range with header row
					return firstColumnRange.getSheet(0).getRange( minRow - 1, minCol, maxRow, maxCol );
				}
				catch ( EngineException e )
				{
					logger.log( Level.SEVERE, e.getLocalizedMessage( ) );
				}
			}
		}
		return null;
	}

}
