/*
 * Routes each cell of the report layout to subclass hooks chosen by the cell's element type: pivot
 * tables for crosstabs, live formulas, references to aggregation cells, cube child cells, charts,
 * and plain values. It keeps per-sheet state in fields: whether a pivot table was written and how
 * many rows later cells must be pushed down because a pivot table grew past its reserved area.
 * Both startSheet methods reset that state, and saveSheet/restoreSheet stack it around chart
 * output, which can change the current sheet. It also turns bookmarks into workbook defined names
 * with absolute references.
 */
package com.obvivio.birt.report.engine.emitter.xls.writer;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;
import com.obvivio.birt.report.engine.emitter.xls.emitter.CompositeCubeChildData;
import com.obvivio.birt.report.engine.emitter.xls.emitter.CrossTabInfo;
import com.obvivio.birt.report.engine.emitter.xls.emitter.ExtendedItemInfo;
import com.obvivio.birt.report.engine.emitter.xls.emitter.FormulaInfo;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsData;
import com.obvivio.birt.report.engine.emitter.xls.formula.ExtendedResultViewGenerator;
import com.obvivio.birt.report.engine.emitter.xls.formula.Formula;
import com.obvivio.birt.report.engine.emitter.xls.util.ContentUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;
import com.obvivio.birt.report.engine.emitter.xls.util.ExcelChartUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.PivotTableHandler;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;
import com.f1j.ss.Range;
import com.f1j.ss.pivot.PivotRange;

import java.awt.Color;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.emitter.excel.BookmarkDef;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleConstant;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public abstract class XlsWriter implements IExcelWriter
{
	static private Logger logger = Logger.getLogger( IExcelWriter.class.getName( ) );

	/**
	 * Saved sheet states, restored in reverse order.
	 */
	private Stack<SheetState> savedSheets;
	
	protected XlsContext context;
	/**
	 * Counter for generated defined names; each use yields "range0", "range1" and so on.
	 */
	private int definedNameIndex = 0;

	protected static Date dateZero = null;
	/**
	 * Runs once at class load; if parsing fails the exception is only logged and dateZero stays
	 * null.
	 */
	static
	{
		try
		{
			dateZero = new SimpleDateFormat( "yyyy-MM-dd" ).parse( "0001-01-01" );
		}
		catch ( ParseException e )
		{
			logger.log( Level.SEVERE, "", e );
		}
	}
	
	protected int rowIndex = 0;
	protected int layoutSheetIndex = 0;
	
	/**
	 * Holds the first pivot table written for each result set view, so a later pivot chart on the
	 * same view can reuse it; created on first use.
	 */
	private Map<ResultSetView, Object> dataSheet2PivotTables;
	protected boolean hasPivotTable = false;
	/**
	 * Row count added to every later cell's row index on this sheet; it grows with each pivot
	 * table that overflows its reserved rows.
	 */
	protected int rowOffsetByPivotTable = 0;

	/*
	 * ---------------------------------- Methods required to implement by
	 * subclass ----------------------------------
	 */
	/**
	 * @param currentRow
	 *            zero based row index
	 * @param column
	 *            zero based column index
	 * @param text
	 *            formula text
	 */
	public abstract void setFormula( int currentRow, int column, String text );

	/**
	 * @param currentRow
	 *            zero based index
	 * @param column 
	 *            zero based index
	 * @param rowCount
	 *            rows formatted past the first
	 * @param columnCount
	 *            columns formatted past the first
	 * @param format
	 *            format string
	 */
	public abstract void setDateFormat(int currentRow, int column, int rowCount, int columnCount, String format);
	/**
	 * return current sheet index, zero based index.
	 * 
	 * @return
	 */
	protected abstract int getCurrentSheet( );

	/**
	 * make the current sheet to the index specified.
	 * 
	 * @param index
	 *            zero based index
	 */
	protected abstract void setSheet( int index );

	/**
	 * make the current sheet to the name specified.
	 * 
	 * @param sheetName
	 */
	protected abstract void setSheet( String sheetName );

	/*
	 * ---------------------------------- The following methods are inherited
	 * from IExcelWriter
	 * ----------------------------------
	 */
	public void startSheet( double[] coordinates, 
			                String pageHeader, String pageFooter, String sheetName ) throws IOException
	{
		// Resetting here keeps a pivot offset from a previous sheet from shifting rows on the new
		// one.
		hasPivotTable = false;
		rowOffsetByPivotTable = 0;
	}

	public void startSheet( String sheetName ) throws IOException
	{
		hasPivotTable = false;
		rowOffsetByPivotTable = 0;
	}
	
	public abstract void startSheet( String name, boolean visible ) throws IOException;
	/**
	 * Pushes a snapshot of the current sheet index, pivot flag, row index and pivot row offset;
	 * the stack is created on first use.
	 */
	public void saveSheet()
	{
		if ( this.savedSheets == null )
			this.savedSheets = new Stack<SheetState>();
		SheetState ss = new SheetState();
		ss.index = this.getCurrentSheet();
		ss.hasPivotTable = this.hasPivotTable;
		ss.currentRowIndex = this.rowIndex;
		ss.rowOffsetByPivotTable = this.rowOffsetByPivotTable;
		this.savedSheets.push( ss );
	}
	/**
	 * Snapshots come back last in, first out, so each restore must pair with an earlier save; with
	 * nothing saved it throws a RuntimeException.
	 */
	public void restoreSheet()
	{
		if ( this.savedSheets == null || this.savedSheets.isEmpty() )
			throw new RuntimeException("saveSheet should match restoreSheet.");
		SheetState ss = this.savedSheets.pop();
		this.setSheet( ss.index );
		this.hasPivotTable = ss.hasPivotTable;
		this.rowIndex = ss.currentRowIndex;
		this.rowOffsetByPivotTable = ss.rowOffsetByPivotTable;
	}

	public void outputData( String sheetName, SheetData data,
			StyleEntry style, int offset, int colSpan ) throws IOException
	{
		// The named sheet stays selected after this call returns.
		setSheet( sheetName );
		outputData( data, style, offset, colSpan );
	}

	public void outputData( SheetData data, StyleEntry style, int offset,
			int colSpan ) throws IOException
	{
		// Null data is ignored without any output.
		if ( data == null )
		{
			return;
		}
		try
		{			
			// The shift is written into the data object itself; for example, a cell at row 10 with
			// an offset of 3 is output at row 13.
			if ( hasPivotTable && rowOffsetByPivotTable > 0 )
			{
				int row = data.getRowIndex( );
				data.setRowIndex( row + rowOffsetByPivotTable );
			}
			
			if ( data instanceof XlsData )
			{
				XlsData xlsData = (XlsData) data;
				int r1 = data.getRowIndex( );
				int rowSpan = data.getRowSpan( );
				// The cell's block runs from r1 to r1 + rowSpan and from the column offset to
				// offset + colSpan; for example, row 5 with a span of 2 gives r2 = 7.
				int r2 = r1 + rowSpan;
				int c1 = offset;
				int c2 = c1 + colSpan;
				int elementType = xlsData.getElementType( );				
				// crosstab
				if ( elementType == XlsData.ELEMENT_TYPE_CUBE )
				{				 
					CrossTabInfo info = (CrossTabInfo) xlsData.getExtensionData( );
					ResultSetView dataSheet = info.getResultSetView( );
					if ( dataSheet != null )
					{						
						PivotTableHandler pivot = info.getPivotTableHandler( );
						
						// A null result leaves the pivot flag and row offset untouched.
						Object pivotTable = writePivotTable( r1, r2, c1, c2, dataSheet, pivot );
						if ( pivotTable != null )
						{
							hasPivotTable = true;
							addPivotTable4ResultSet( dataSheet, pivotTable );
	
							// Stays 0 when the table reports no bounds, which never adds an
							// offset.
							int r2New = 0;
							if ( pivotTable instanceof PivotRange )
							{
								com.f1j.ss.Range range = ( (PivotRange) pivotTable ).getBounds( );
								if ( range != null )
									r2New = range.getRow2( );
							}
							else
							{
								com.obvivio.spreadsheet.impl.output.Range range = ( (PivotTable) pivotTable ).getTableRange1( );
								if ( range != null )
									r2New = range.getLastRowIndex( );
							}
							
							// For example, with r2 = 10, padding 2 and a table ending at row 15,
							// later rows move down by 3; a table ending at row 12 or earlier adds
							// nothing.
							if ( r2New > r2 + pivot.getPivotPadding( ) )
							{
								rowOffsetByPivotTable += ( r2New - r2 - pivot.getPivotPadding( ) );
							}
						}
					}
					else
					{ // No result set: output the generator's error message as a string cell.
						ExtendedResultViewGenerator erv = (ExtendedResultViewGenerator)info.getResultViewGenerator( );
						// The generator's error text is written in red over the same span, with
						// the column and row passed one lower than c1 and r1.
						outputData( c1 - 1, r1 - 1, rowSpan, colSpan, SheetData.STRING, erv.getErrorMessage( ), java.awt.Color.RED );
					}
					return;
				}
				// formula
				else if ( elementType == XlsData.ELEMENT_TYPE_FORMULA )
				{
					// The formula cell first gets its plain value and style; the formula replaces
					// it only when generateFormula returns text, so otherwise the value remains.
					outputNormalData( data, style, offset, colSpan );
					String formulaText = generateFormula( (FormulaInfo)xlsData.getExtensionData( ) );
					if ( formulaText != null )
						setFormula( data, offset, formulaText );
					return;
				}
				// aggregation
				else if ( elementType == XlsData.ELEMENT_TYPE_REFERENCE )
				{
					outputNormalData( data, style, offset, colSpan );
					FormulaInfo aggregationDef = (FormulaInfo)xlsData.getExtensionData( );
					ResultSetView rsv = aggregationDef.getResultSetView( );
					long rowId = aggregationDef.getRowId( );
					String aggregationColumn = aggregationDef.getColumn( );
					// The range covers the single row rowId in the aggregation column, so the
					// cell's formula is just the address of that data cell.
					com.obvivio.birt.report.engine.emitter.xls.data.Range range = rsv.getRange( rowId, rowId, aggregationColumn );
					String formulaText = range.getAddress( );
					setFormula( data, offset, formulaText );
					return;
				}				
				// cube
				else if ( elementType == XlsData.ELEMENT_TYPE_CUBE_CHILD &&
							xlsData instanceof CompositeCubeChildData )
				{
					CompositeCubeChildData cccd = (CompositeCubeChildData)xlsData;
					// The wrapped inner data is written, not the composite wrapper.
					outputNormalData( cccd.getData( ), style, offset, colSpan );
					return;
				}
				// chart
				else if ( xlsData.getDataType( ) == XlsData.DATA_TYPE_CHART )
				{
					ExtendedItemInfo info = (ExtendedItemInfo) xlsData.getExtensionData( );
					IForeignContent fc = (IForeignContent) info.getContent( );
					ExtendedItemDesign chartDesign = (ExtendedItemDesign) fc.getGenerateBy( );
					ExtendedItemHandle chart = (ExtendedItemHandle) chartDesign.getHandle( );
					ResultSetView dataSheet = info.getResultSetView( );
					// Chart writing may switch sheets, so the sheet state is saved here and
					// restored afterwards, also when the chart fails.
					saveSheet();
					try
					{
						if ( ExcelChartUtil.isPivotChart( fc.getRawValue( ) ) )
						{
							// A pivot chart reuses the pivot table already written for its result
							// set view; only when none exists is a crosstab looked up, first the
							// shared one and then the view one.
							Object pivotTable = getPivotTable( dataSheet );
							CrosstabReportItemHandle crosstab = null;
							if ( pivotTable == null )
							{
								// get xtab binding info for chart
								crosstab = ContentUtil.getSharedXTab( chart );
								if ( crosstab == null )
									crosstab = ContentUtil.getXtabView( chart );
							}
							writePivotChart( r1, r2, c1, c2, fc, chartDesign, dataSheet,
									getPivotSheetName( fc ), pivotTable, crosstab, info.getCrosstabBindings( ) );
						}
						else
						{
							writeChart( r1, r2, c1, c2, fc, chart, dataSheet );
						}
					}
					finally
					{
						restoreSheet();
					}
					// output a blank cell.
					setStyle( data, style, offset, colSpan );
					return;
				}
			}

			outputNormalData( data, style, offset, colSpan );
		}
		catch ( Exception ex )
		{
			logger.log( Level.SEVERE, ex.getLocalizedMessage( ), ex );
		}
	}

	/**
	 * Only the first pivot table for a view is stored; later ones for the same view do not replace
	 * it.
	 */
	private void addPivotTable4ResultSet( ResultSetView dataSheet, Object pivotTable )
	{
		boolean pivotTableExists = false;
		if ( this.dataSheet2PivotTables == null )
			this.dataSheet2PivotTables = new HashMap<ResultSetView, Object>( );
		else
			pivotTableExists = this.dataSheet2PivotTables.containsKey( dataSheet );
		
		if ( !pivotTableExists )
			this.dataSheet2PivotTables.put( dataSheet, pivotTable );
	}
	
	private Object getPivotTable( ResultSetView dataSheet )
	{
		if ( this.dataSheet2PivotTables == null )
			return null;
		return this.dataSheet2PivotTables.get( dataSheet );
	}
	
	protected abstract Object writePivotTable( int row1, int row2, int col1, int col2,
											   ResultSetView dataSheet, PivotTableHandler pivot ) throws Exception;

	protected abstract void setFormula(SheetData data, int offset, String text) throws Exception;
	
	protected abstract void outputNormalData( SheetData data, StyleEntry style,
			int offset, int colSpan ) throws Exception;

	protected abstract void writePivotChart( int row1, int row2, int col1,
											 int col2, IForeignContent fc, ExtendedItemDesign chartDesign, ResultSetView dataSheet,
											 String sharedDataSheet, Object pivotTable, CrosstabReportItemHandle crosstab, CrosstabBindings crosstabBindings ) throws Exception;

	protected abstract void writeChart( int row1, int row2, int col1, int col2,
			IForeignContent cf, ExtendedItemHandle chart, ResultSetView dataSheet )
			throws Exception;

	protected abstract void outputData( int col, int row, int rowSpan,
			int colSpan, int type, Object value, java.awt.Color color );

	protected abstract void setStyle( SheetData data, StyleEntry style,
			int offset, int colSpan ) throws Exception;

	protected abstract void defineName( String defineName, String refer );
	
	protected abstract String getSheetName(int sheetIndex);
	
	/**
	 * bookmarkList must be non-null; bookmarks with no sheet name get no defined name.
	 */
	protected void outputDefineNames( HashMap<String, BookmarkDef> bookmarkList )
	{
		if ( !bookmarkList.isEmpty( ) )
		{

			Iterator<BookmarkDef> defs = bookmarkList.values( ).iterator( );

			while ( defs.hasNext( ) )
			{
				BookmarkDef bookmarkDef = defs.next( );
				if ( bookmarkDef.getSheetName() == null )
					continue;
				String refer = getRefer( bookmarkDef );
				defineName( bookmarkDef.getValidName(), refer );
			}
		}
	}

	/**
	 * Builds an absolute reference such as 'My Sheet'!$<col>$<row> or a two-cell range of that
	 * form; the sheet name is quoted only when it contains a space, and the row number is appended
	 * exactly as stored in the bookmark.
	 */
	public static String getRefer( BookmarkDef bookmarkDef )
	{
		StringBuffer sb = new StringBuffer( bookmarkDef.getSheetName( ) );

		if ( sb.indexOf( " " ) != -1 )
		{
			sb.insert( 0, "\'" );
			sb.append( "\'" );
		}

		sb.append( "!" );

		addCellPosition(
				sb,
				bookmarkDef.getStartColumn( ),
				bookmarkDef.getStartRow( ) );
		// An end row or end column of -1 means the bookmark has no end cell.
		int nr2 = bookmarkDef.getEndRow( );
		int nc2 = bookmarkDef.getEndColumn( );
		// The end cell is appended when its row or its column differs from the start; otherwise
		// the reference is a single cell.
		if ( ( nr2 != -1 && nc2 != -1 )
				&& ( bookmarkDef.getStartRow( ) != nr2
				|| bookmarkDef.getStartColumn( ) != nc2 ) )
		{

			sb.append( ':' );
			addCellPosition( sb, nc2, nr2 );
		}

		return sb.toString( );
	}

	/**
	 * add the cell position for the specified row and col.
	 * 
	 * @param sb
	 *            string buffer
	 * @param col
	 *            The column index of the cell whose address we want.
	 * @param row
	 *            The row index of the cell whose address we want.
	 */
	public static void addCellPosition( StringBuffer sb, int col, int row )
	{
		// The dollar signs make both column and row absolute, so the reference does not move when
		// the name is used elsewhere.
		sb.append( "$" );

		sb.append( ExcelUtil.getRef( -1, col ) );
		sb.append( "$" );
		sb.append( row );
	}


	/**
	 * Milliseconds since the epoch for a Date; any other value, including null, gives 0.
	 */
	protected long getTime(Object value)
	{
		if (value instanceof Date)
		{
			return ((Date) value).getTime();
		}
		return 0;
	}

	/**
	 * Binds a freshly generated name to the reference and returns it, so the caller can refer to
	 * the range by that name.
	 */
	public String defineName( String refer )
	{
		String definedName = getNewDefinedName( );
		defineName( definedName, refer );
		return definedName;
	}

	protected String getNewDefinedName( )
	{
		// Post-increment, so the first name is "range0".
		return "range" + definedNameIndex++;
	}

	private String generateFormula( FormulaInfo fi )
	{
		// Returns null when live formulas are off, when the generator has no result set view (a
		// table without detail rows on a result set of its own), when no formula is produced, or
		// when building it fails.
		if ( !context.isEnableLiveFormula( ) )
			return null;
		ResultSetView view = fi.getResultSetView( );
		if ( view == null )
			return null;
		// Read only after the view check; its name is used in the warning if binding fails.
		Formula formula = fi.getFormula( );
		try
		{
			IPreparedBinding binding = formula.getPreparedBinding( );
			IExcelFormula excelFormula = binding.getExcelFormula( view, fi.getRowId( ) );
			if ( excelFormula == null )
				return null;
			return excelFormula.getFormulaText( );
		}
		catch ( BirtException e )
		{
			logger.log( 
					Level.WARNING,
					"Failed to generate formula : \"" + formula.getName( )
							+ "\"", e );
			return null;
		}
	}

	/**
	 * Gets the sheet name for the shared pivot sheet of the pivot chart.
	 * 
	 * @param content
	 * @return
	 */
	private String getPivotSheetName( IContent content )
	{
		// Each call advances the context's data sheet counter, so every pivot chart gets a
		// distinct sheet name, suffixed with the content's name or, if that is null, its component
		// ID, and then passed through the valid-sheet-name filter.
		String sheetName = "PivotTable" + context.nextDataSheetIndex( );
		String id = content.getName( );
		if ( id != null )
			sheetName += "_" + id;
		else
			sheetName += "_" + content.getInstanceID( ).getComponentID( );
		sheetName = ExcelUtil.getValidSheetName( sheetName );
		return sheetName;
	}
	
	
	/**
	 * Snapshot pushed by saveSheet and applied by restoreSheet.
	 */
	private static class SheetState
	{
		int index;
		boolean hasPivotTable;
		int currentRowIndex;
		int rowOffsetByPivotTable;
	}
	
	/**
	 * Applies the style's text transform to string data.
	 *
	 * @param data
	 * @param style
	 */
	protected void setTransformStyle( final SheetData data,
			final StyleEntry style )
	{
		// style must be non-null, and the property, if set, must be a String.
		String textTransform = (String) style
				.getProperty( StyleConstant.TEXT_TRANSFORM );
		if ( textTransform != null )
		{
			// Only type 2 (string) values that are not null are transformed; unknown transform
			// names leave the text unchanged but still set it back.
			if ( data.getDataType( ) == SheetData.STRING && data.getValue( ) != null )
			{
				String result = (String) data.getValue( );
				// Transform names are compared without regard to case.
				if ( "capitalize"
						.equalsIgnoreCase( textTransform ) )
					result = ExcelUtil
							.capitalize( result );
				else if ( "uppercase"
						.equalsIgnoreCase( textTransform ) )
					result = result.toUpperCase( );
				else if ( "lowercase"
						.equalsIgnoreCase( textTransform ) )
					result = result.toLowerCase( );
				data.setValue( result );
			}
		}
	}
}
