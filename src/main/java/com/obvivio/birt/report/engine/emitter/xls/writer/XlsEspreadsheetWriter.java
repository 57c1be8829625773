/*
 * Writes a BIRT report into an Excel 97 workbook through the com.f1j spreadsheet API, keeping one
 * Document, one JBook view over it, its Book and the currently selected Sheet as shared state.
 * start stores the bookmarks, and the first start or startSheet call builds the workbook lazily
 * through initializeWorkbook. Each startSheet then adds a sheet, startRow sets row heights while
 * advancing rowIndex, and outputNormalData, outputData and setStyle write values and CellFormat
 * styles into the current sheet, converting the 1-based SheetData row and column numbers to
 * 0-based cells. endSheet applies print setup and column widths to the sheet. end writes defined
 * names, hides a trailing data sheet, saves to the context stream and releases the locks. The
 * sheet field and the sheet selected in bookModel must stay in step, because the bookModel setters
 * take no sheet argument.
 */
package com.obvivio.birt.report.engine.emitter.xls.writer;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;
import com.obvivio.birt.report.engine.emitter.xls.util.ExcelChartUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.ExcelPivotTableUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.FormulaUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.PivotTableHandler;
import com.f1j.drawing.Drawing;
import com.f1j.drawing.Format;
import com.f1j.drawing.PlacementFormat;
import com.f1j.drawing.Shape;
import com.f1j.paint.color.CustomColor;
import com.f1j.paint.color.OfficeColor;
import com.f1j.ss.AlignFormat;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.Book;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Constants;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentType;
import com.f1j.ss.DrawingModel;
import com.f1j.ss.FillFormat;
import com.f1j.ss.FontFormat;
import com.f1j.ss.SelectionException;
import com.f1j.ss.ShapeAnchor;
import com.f1j.ss.Sheet;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.F1NumberFormatException;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.NumberFormat;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.IHyperlinkAction;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.css.engine.value.FloatValue;
import org.eclipse.birt.report.engine.emitter.excel.BookmarkDef;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.HyperlinkDef;
import org.eclipse.birt.report.engine.emitter.excel.ImageData;
import org.eclipse.birt.report.engine.emitter.excel.NumberFormatValue;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleConstant;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * A sub-class of XlsWriter which access/modify Excel file by Espreadsheet SDK 
 */
public class XlsEspreadsheetWriter extends XlsWriter
{

	/**
	 * Building blocks for setNumberFormatStyle, which repeats each one into a
	 * positive;negative;zero custom format when the style names "percent", "scientific" or "Fixed"
	 * (case-insensitive). For example, FORMAT_FIXED becomes "###0.00;-###0.00;###0.00".
	 */
	public static final String FORMAT_SCIENTIFIC = "0.00E+00";
	public static final String FORMAT_FIXED = "###0.00";
	public static final String FORMAT_PERCENT = "###0.00%";

    /** document */
    private Document doc;
    /** Jbook */
    private JBook bookModel;
    /** book */
    private Book book;
    /** current sheet */
    private Sheet sheet;
    /** color context */
    private XlsColorContext colorContext;
    /** whether is RTL sheet*/
    protected boolean isRTLSheet ;

    /**
     * True until createSheet first runs. That first call reuses the sheet a new workbook already
     * has instead of inserting one, and it never hides that sheet.
     */
    private boolean isFirstSheet = true;

    /** logger */
    protected static Logger logger = Logger
            .getLogger( XlsEspreadsheetWriter.class.getName( ) );
    /**
     * Assigned in start and handed to outputDefineNames in end. It stays null if start was never
     * called.
     */
    private HashMap<String, BookmarkDef> bookmarkList;
    
    /**
     * Constructor
     * @param context XlsContext
     */
    public XlsEspreadsheetWriter( XlsContext context )
    {
        super( );
        // Only the context is kept here. doc, bookModel, book, sheet and colorContext stay null
        // until initializeWorkbook runs from start or startSheet.
        this.context = context;
    }
    
    
    /**
     * Return the sheet
     * @return Sheet object.
     */
    public Sheet getSheet( )
    {
        // Returns the sheet that cell writes go to, which is null before the workbook is
        // initialised.
        return this.sheet;
    }

    /**
     * End document
     * @throws IOException if unable to write to the output stream
     */
    public void end( ) throws IOException
    {
        // The stream is fetched before the try so the finally block can close it on every path.
        // end requires start or startSheet to have run, because bookModel and doc are used without
        // checks.
        OutputStream out = context.getOutputSteam( );
        try
        {
            // Add all defined names to the workbook
            outputDefineNames( bookmarkList );

            // make the first sheet the current sheet
            bookModel.setSheet( 0 );

            // Only the last sheet can be hidden here, and only when its name starts with "DS" and
            // the context asks to hide data sheets. With sheets "Report", "DS1", the loop reaches
            // i = 1, which equals count - 1, so DS1 is hidden. A "DS" sheet in the middle stays
            // visible on this path.
            for ( int i = 0; i < book.getSheetCount( ); i++ )
            {
                Sheet xlsSheet = book.getSheet( i );                

                String sheetName = xlsSheet.getName( );
                if ( sheetName != null && sheetName.startsWith( "DS" )
                        && i == book.getSheetCount( ) - 1 )
                {
                    if ( context.isHideDataSheets( ) )
                    {
                        // sets DataSheet as invisible
                        xlsSheet.setHiddenState( (short) 1 );
                    }
                }
            }
            
            // The window rectangle is set on the book view and saveViewInfo is called before
            // fileSaveAs, so the saved file carries this view.
            bookModel.getBookView( ).setWindowRectangle( 0, 0,
                    15480,
                    11640 );
            bookModel.saveViewInfo( );
            // The whole workbook is written in one call as an Excel 97 workbook. An F1Exception is
            // rethrown as an IOException that keeps the library description and the cause.
            bookModel
                    .getBook( )
                    .getDocument( ).fileSaveAs(
                            out,
                            DocumentType.EXCEL_97_WORKBOOK,
                            new DocumentSaveCallback( ) );
        }
        catch ( F1Exception e )
        {
            throw new IOException( e.getDescription( ), e );
        }
        finally
        {
            // Cleanup runs even when the save failed; that failure goes on to the caller.
            // The stream is closed first, then the JBook lock and object, then the document lock
            // and document. This is the reverse of the order initializeWorkbook acquired them.
            out.close( );
            bookModel.releaseLock( );
            bookModel.destroy( );
            doc.releaseLock( );
            doc.release( );
        }

    }

    /**
     * End Row.
     */
    public void endRow( )
    {
        //Nothing to do
    }
    /**
     * End Sheet.
     * @param coordinates The sheet columns width. The array length must equal to the sheet columns size.
     * @param orientation The sheet orientation, Landscape or Portrait.
     * @param pageWidth The sheet width.
     * @param pageHeight The sheet height.
     */
    public void endSheet( double[] coordinates, String orientation,
            int pageWidth, int pageHeight, float leftMargin, float rightMargin,
            float topMargin, float bottomMargin )
    {
        // The bookModel print setters below act on the sheet selected in bookModel, so the
        // writer's current sheet number is selected first.
        setSheet( getCurrentSheet( ) );
        bookModel.setPrintLandscape( "Landscape".equals( orientation ) );
        bookModel.setShowGridLines( !context.getHideGridlines( ) );
        // Margins arrive in points and are divided by ExcelUtil.INCH_PT. The top and bottom print
        // margins also add the context header and footer heights. For example, a 36 pt top margin
        // with an 18 pt header gives a print top margin of 54 / INCH_PT, while the header margin
        // stays 36 / INCH_PT.
        bookModel.setPrintLeftMargin( leftMargin / ExcelUtil.INCH_PT );
        bookModel.setPrintRightMargin( rightMargin / ExcelUtil.INCH_PT );
        bookModel.setPrintHeaderMargin( topMargin / ExcelUtil.INCH_PT );
        bookModel.setPrintFooterMargin( bottomMargin / ExcelUtil.INCH_PT );
        bookModel
                .setPrintTopMargin( ( topMargin + context.getHeaderHeight( ) ) / ExcelUtil.INCH_PT );
        bookModel
                .setPrintBottomMargin( ( bottomMargin + context
                        .getFooterHeight( ) ) / ExcelUtil.INCH_PT );

        try
        {
            // Widths are skipped only when pivot-table auto-fit is on and this sheet has a pivot
            // table, so the widths chosen for the pivot table are not overwritten.
            if ( !context.isAutoFitPivotTable( ) || !hasPivotTable )
            {
            	setColumnWidths( coordinates );
            }
            // Integer division by 1000 happens before the lookup, so 612000 becomes 612 and any
            // remainder is dropped.
            int paperSizeIndex = ExcelUtil.getPageSizeIndex( pageWidth / 1000,
                    pageHeight / 1000 );
            bookModel.setPrintPaperSize( getIndex( paperSizeIndex ) );
        }
        catch ( F1Exception e )
        {
            // Failures are only logged, so the settings applied before the failing call remain on
            // the sheet.
            logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
        }
    }

    /**
     * Set column width to current sheet.
     * @param coordinates The sheet columns width. The array length must equal to the sheet columns size.
     * @throws F1Exception 
     */    
    public void setColumnWidths( double[] coordinates ) throws F1Exception
    {
        // A null array leaves every column width untouched, which is the case when endSheet() is
        // called with no arguments.
        if ( coordinates != null )
        {
            for ( int i = 0; i < coordinates.length; i++ )
            {
                // The width unit is reset to 0 before each width is set, and each width is
                // truncated to an int. coordinates[0] is column 0, the first column.
                bookModel.setColWidthUnits( (short) 0 );
                bookModel.setColWidth( i, (int) ( coordinates[i] ) );
            }
        }
    }

    /**
     * Get the paper size index in Office
     * @param paperSizeIndex The paper size index in BIRT
     * @return The paper size index in Office
     */
    private short getIndex( int paperSizeIndex )
    {
        // A4 is the result for any BIRT index that no case matches, including an unknown page
        // size.
        short index = Constants.kPaperA4;
        switch ( paperSizeIndex )
        {
            case ExcelUtil.PAPER_LETTER :
                index = Constants.kPaperLetter;
                break;
            case ExcelUtil.PAPER_TABLOID :
                index = Constants.kPaperTabloid;
                break;
            case ExcelUtil.PAPER_LEGAL :
                index = Constants.kPaperLegal;
                break;
            case ExcelUtil.PAPER_STATEMENT :
                index = Constants.kPaperStatement;
                break;
            case ExcelUtil.PAPER_EXECUTIVE :
                index = Constants.kPaperExecutive;
                break;
            case ExcelUtil.PAPER_A3 :
                index = Constants.kPaperA3;
                break;
            case ExcelUtil.PAPER_A4 :
                index = Constants.kPaperA4;
                break;        
            case ExcelUtil.PAPER_A5 :
                index = Constants.kPaperA5;
                break;
            case ExcelUtil.PAPER_B4 :
                index = Constants.kPaperB4;
                break;
            case ExcelUtil.PAPER_B5 :
                index = Constants.kPaperB5;
                break;
            case ExcelUtil.PAPER_FOLIO :
                index = Constants.kPaperFolio;
                break;
            case ExcelUtil.PAPER_10_ENVELOP :
                index = Constants.kPaperEnv10;
                break;
            case ExcelUtil.PAPER_DL_ENVELOPE :
                index = Constants.kPaperEnvDL;
                break;
            case ExcelUtil.PAPER_C5_ENVELOPE :
                index = Constants.kPaperEnvC5;
                break;
            case ExcelUtil.PAPER_B5_ENVELOPE :
                index = Constants.kPaperEnvB5;
                break;
            case ExcelUtil.PAPER_MONARCH_ENVELOPE :
                index = Constants.kPaperEnvMonarch;
                break;
            default :
                break;
        }
        return index;
    }

    /**
     * Set sheet by sheet name.
     * @param sheetName The sheet name.
     */
    @Override
    public void setSheet( String sheetName )
    {
        // Steps through the sheets from index 0, assigning each to the sheet field and selecting
        // it in bookModel, until the current name equals sheetName. If the current sheet already
        // has that name, nothing changes. For example, if the current sheet is "A" and the target
        // "B" is at index 1, the first pass selects 0 ("A") and the second selects 1 ("B"), which
        // ends the loop.
        int i = 0;
        while ( !sheetName.equals( this.sheet.getName( ) ) )
        {
            this.sheet = book.getSheet( i );
            try
            {
                this.bookModel.setSheet( i++ );
            }
            catch ( F1Exception e )
            {
                logger.log( Level.SEVERE, e.getMessage( ), e );
            }
        }
    }
    

    @Override
    protected void writePivotChart( int startRow, int endRow, int startColumn,
            int endColumn, IForeignContent content,
            ExtendedItemDesign extendedItemDesign, ResultSetView rsetView,
            String sheetName, Object sharedPivot ,
            CrosstabReportItemHandle crosstab, CrosstabBindings bindings) throws IOException, BirtException,
            F1Exception
    {
        // The layout sheet is captured before any switch so the chart is drawn there. With no
        // shared pivot, a new sheet named sheetName is made for the pivot data, and saveSheet and
        // restoreSheet bracket it so the writer returns to the layout sheet even if that step
        // throws.
        Sheet layoutSheet = this.sheet;
        Sheet pivotTableSheet = null;
        if (sharedPivot == null)
        {
            saveSheet( );
            try
            {
                startSheet( sheetName );
                // After startSheet the new sheet is the one selected in bookModel, so its number
                // locates it in the book.
                pivotTableSheet = this.book.getSheet( this.bookModel.getSheet( ) );
                if ( this.context.isHideDataSheets( ) )
                {
                    pivotTableSheet.setHiddenState( (short) 1 );
                }
                // Closes the new sheet with the no-argument endSheet, which gives it default print
                // setup and leaves its column widths alone.
                endSheet( );
            }
            finally
            {
                restoreSheet( );
            }
        }
        

        // With a shared pivot, pivotTableSheet stays null and the shared range is used instead.
        // sharedPivot must be null or a PivotRange, because it is cast here.
        ExcelChartUtil.generatePivotChart( this.bookModel,
                content.getRawValue( ), extendedItemDesign, rsetView,
                layoutSheet, pivotTableSheet, startColumn, endColumn, startRow,
				endRow, (PivotRange)sharedPivot, crosstab, bindings);
    }

    @Override
    protected void writeChart( int startRow, int endRow, int startColumn,
            int endColumn, IForeignContent content, ExtendedItemHandle handle,
            ResultSetView rsetView ) throws BirtException, F1Exception
    {
        // The bounds are passed through unchanged. The chart is built from the content's raw value
        // and the result set view.
        ExcelChartUtil.generateChart( this.bookModel, content.getRawValue( ),
                handle, rsetView, startColumn, endColumn, startRow, endRow );
    }

    @Override
    @SuppressWarnings( "restriction" )
    protected PivotRange writePivotTable( int startRow, int endRow,
            int startColumn, int endColumn, ResultSetView rsetView,
            PivotTableHandler handler )
            throws F1Exception, BirtException
    {
        // Converts the 1-based row and column bounds to 0-based before delegating. The PivotRange
        // returned here is the type writePivotChart casts its shared pivot argument to.
        return ExcelPivotTableUtil.generatePivotTable( this.bookModel, handler,
                rsetView, startColumn - 1, endColumn - 1, startRow - 1,
				endRow - 1, this.context, this.colorContext );
    }

    @Override
    protected void setFormula( SheetData data, int currentColumn,
            String formula ) throws F1Exception
    {
        // The row comes from SheetData and the column is 1-based; both are shifted to 0-based cell
        // coordinates.
        sheet.setFormula( getRow( data ), getColumn( currentColumn ), formula );
    }

    /**
     * Output data, insert style
     * @param data Sheet data
     * @param style The style entry
     * @param col The current column index
     * @param colSpan Column span
     * @throws F1Exception 
     */
    @Override
    protected void outputNormalData( SheetData data, StyleEntry style,
            int col, int colSpan ) throws F1Exception, AccessDeniedException,
            InvalidArgumentException
    {
        // Blank data gets neither content, style nor hyperlink.
        if ( data.isBlank( ) )
        {
            return;
        }
        int rowSpan = data.getRowSpan( );
        int c = getColumn( col );
        int r = getRow( data );

        // Write the data into cell
        NumberFormatValue numberFormat = null;
        // A number format is looked up only for numeric data with a style. The rounding path is
        // taken only when that format has a rounding mode, and it skips setTransformStyle.
        if ( style != null && data.getDataType( ) == SheetData.NUMBER )
        {
            numberFormat = (NumberFormatValue) style
                    .getProperty( StyleConstant.NUMBER_FORMAT_PROP );
        }
        if ( numberFormat != null && numberFormat.getRoundingMode( ) != null )
        {
            outputRoundingData( data, col, colSpan, numberFormat );
        }
        else
        {
            if ( style != null )
            {
            	// Non-rounding data passes through setTransformStyle before its content is
            	// written, when a style exists.
            	setTransformStyle(data,style);
            }
            outputContent( data, col, colSpan );
        }
        
        // Setting the style
        CellFormat cellFormat = sheet.getCellFormat( r, c, r + rowSpan, c
                + colSpan );
        if ( style != null )
        {
            if ( data.isBlank( ) )
            {
            	boolean bSetBorder = setBorderStyle( cellFormat, style );
				boolean bSetColor = setColorStyle( cellFormat, style );
                if ( bSetBorder || bSetColor )
                {
                    cellFormat.setCellFormats( sheet, r, c, r + rowSpan, c
                            + colSpan );
                }
                return;
            }
            // All five style groups change the same CellFormat object in memory. They reach the
            // sheet only through the single setCellFormats call at the end.
            setBorderStyle( cellFormat, style );
            setColorStyle( cellFormat, style );
            setFontStyle( cellFormat, style );
            setAlignStyle( cellFormat, style );
            setNumberFormatStyle( cellFormat, style, data.getDataType( ) );
        }

        // Merging happens whenever either span is positive. A single cell with both spans at 0 is
        // never merged.
        if ( rowSpan > 0 || colSpan > 0 )
        {
            cellFormat.align( ).setMergeCells( true );
        }

        // Setting hyper link
        setHyperLink( data, col, colSpan );

        // Writes the format only if some property was set, so unstyled cells are not touched.
        if ( !cellFormat.isEmpty( ) )
        {
            cellFormat.setCellFormats( sheet, r, c, r + rowSpan, c + colSpan );
        }
    }

    /**
     * Each side's result is stored before they are combined, so all five setBorder calls run even
     * after one of them returns true.
     */
    private boolean setBorderStyle( CellFormat cellFormat, StyleEntry style )
    {
        boolean bSetTop = setBorder( cellFormat, BorderFormat.eBorderTop,
                style, StyleConstant.BORDER_TOP_STYLE_PROP,
                StyleConstant.BORDER_TOP_COLOR_PROP,
                StyleConstant.BORDER_TOP_WIDTH_PROP );
        
        boolean bSetBottom = setBorder( cellFormat, BorderFormat.eBorderBottom,
                style, StyleConstant.BORDER_BOTTOM_STYLE_PROP,
                StyleConstant.BORDER_BOTTOM_COLOR_PROP,
                StyleConstant.BORDER_BOTTOM_WIDTH_PROP );
        
        boolean bSetLeft = setBorder( cellFormat, BorderFormat.eBorderLeft,
                style, StyleConstant.BORDER_LEFT_STYLE_PROP,
                StyleConstant.BORDER_LEFT_COLOR_PROP,
                StyleConstant.BORDER_LEFT_WIDTH_PROP );
        
        boolean bSetRight = setBorder( cellFormat, BorderFormat.eBorderRight,
                style, StyleConstant.BORDER_RIGHT_STYLE_PROP,
                StyleConstant.BORDER_RIGHT_COLOR_PROP,
                StyleConstant.BORDER_RIGHT_WIDTH_PROP );
        
        boolean bSetDiagonal = setBorder( cellFormat, BorderFormat.eBorderDiagDown,
                style, StyleConstant.BORDER_DIAGONAL_STYLE_PROP,
                StyleConstant.BORDER_DIAGONAL_COLOR_PROP,
                StyleConstant.BORDER_DIAGONAL_WIDTH_PROP );
        
        return bSetTop || bSetBottom || bSetLeft || bSetRight || bSetDiagonal;
    }

	/**
	 * Reads the border style, colour and width for one side from the style entry. These properties
	 * must be a String, a Color and an Integer, or null, because they are cast before delegating.
	 */
	public boolean setBorder( CellFormat cellFormat,
			BorderFormat.EProperty border, StyleEntry style, int styleProperty, int colorProperty,
			int widthProperty )
    {
		String borderStyle = (String) style
				.getProperty( styleProperty );
		Color color = (Color) style
				.getProperty( colorProperty );
		Integer width = (Integer) style
				.getProperty( widthProperty );
		return setBorder( cellFormat, border,
                borderStyle,
                color,
                width);
    }
    
    private boolean setBorder(  CellFormat cellFormat,
			BorderFormat.EProperty border,
            String borderStyle ,
            Color borderColor,
            Integer width)
    {
    	// A null style name gives a null border style and a null colour gives a null OfficeColor,
    	// and neither is then applied.
    	BorderFormat.EStyle style = convertBorderStyle( borderStyle, width );
        OfficeColor color = convertColor( borderColor );
        BorderFormat bf = cellFormat.border( );
        boolean bRet = false;
        // The style is written when it differs from the current one or when this side is not yet
        // defined in the cell's border format. An undefined side is therefore written even when
        // its value already matches.
        if(style != null && (  bf.getStyle( border ) != style ||
        !cellFormat.getBorderFormat( ).isDefineProp( border )))
        {
        	bf.setStyle( border, style );
        	bRet = true;
        }
        // The colour goes through the same differs-or-undefined test and is written together with
        // the side's style. bRet reports whether either write happened.
        if(color != null && ( !color.equals(bf.getBorderColor( border ))
        		|| !cellFormat.getBorderFormat( ).isDefineProp( border ) ))
        {
        	bf.setStyleAndColor( border, style, color );
        	bRet = true;
        }        
        return bRet;
    }

    /**
     * Returns false when the style has no background colour. Otherwise the colour is mapped
     * through colorContext to a workbook colour number.
     */
    private boolean setColorStyle( CellFormat cellFormat, StyleEntry style )
            throws F1Exception
    {
        Color color = (Color) style.getProperty( StyleConstant.BACKGROUND_COLOR_PROP );
        if ( color != null ) 
        {
            FillFormat fill = cellFormat.fill( );
            int iRGB = colorContext.getXlsColor( color );
            // The fore colour is set when the fill is invisible, the colour differs, or either the
            // visible or fore-colour property is undefined in the cell's fill format. Only then
            // does the method return true.
            if ( !fill.isVisible( ) || fill.getForeColor( ) != iRGB
                    || !cellFormat.getFillFormat( ).isDefineProp( 
                        com.f1j.paint.FillFormat.eVisible )
                    || !cellFormat.getFillFormat( ).isDefineProp( 
                        com.f1j.paint.FillFormat.eForeColor ) )
            {
            	fill.setForeColor( iRGB );
                return true;
            }
        }
        return false;
    }

    private int getRow( SheetData data )
    {
        // SheetData rows are 1-based, so row index 1 becomes cell row 0.
        return data.getRowIndex( ) - 1;
    }

    private int getColumn( int col )
    {
        // Columns arrive 1-based, so column 1 becomes cell column 0.
        return col - 1;
    }

    private void setHyperLink( SheetData data, int col, int colSpan )
            throws AccessDeniedException, InvalidArgumentException, F1Exception
    {
        HyperlinkDef hyperlink = data.getHyperlinkDef( );
        Object value = data.getValue( );
        // Links are added only for non-null values that are not the empty string. Action types
        // other than the three cases add nothing.
        if ( hyperlink != null && value != null && !"".equals( value )  )
        {
            int type = hyperlink.getType( );
            // These coordinates stay 1-based and are shifted by -1 inside each addHyperlink call,
            // covering the same rows and columns as the cell format.
            int row = data.getRowIndex( );
            int rowSpan = data.getRowSpan( );
            int currentSheet = this.bookModel.getSheet( );
            switch ( type )
            {
                // link to a bookmark inside the workbook
                case IHyperlinkAction.ACTION_BOOKMARK :
                    // A bookmark link targets the linked bookmark's valid name, so data with this
                    // action must carry a linked bookmark. The integer passed after the target
                    // differs per action kind: 0 here, 1 for URLs and 3 for drill-through.
                    this.bookModel.addHyperlink( currentSheet, row - 1,
                            col - 1, row + rowSpan - 1, col + colSpan - 1,
                            data.getLinkedBookmark( ).getValidName( ),
                            0,
                            hyperlink.getToolTip( ) );
                    break;
                case IHyperlinkAction.ACTION_HYPERLINK :
                    // URL and drill-through actions with a null URL add no link.
                    if ( hyperlink.getUrl( ) != null )
                    {
                        this.bookModel.addHyperlink( currentSheet, row - 1,
                                col - 1, row + rowSpan - 1, col + colSpan - 1,
                                hyperlink.getUrl( ),
                                1, hyperlink
                                        .getToolTip( ) );
                    }
                    break;
                case IHyperlinkAction.ACTION_DRILLTHROUGH :
                    if ( hyperlink.getUrl( ) != null )
                    {
                        this.bookModel
                                .addHyperlink( currentSheet, row - 1, col - 1,
                                        row + rowSpan - 1, col + colSpan - 1,
                                        hyperlink.getUrl( ),
                                        3,
                                        hyperlink.getToolTip( ) );
                    }
                    break;
            }
        }
    }

    /**
     * Set style for pivot table
     * @param data Sheet data
     * @param style The style entry
     * @param col The current column index
     * @param colSpan Column span
     * @throws F1Exception
     */
    @Override
    protected void setStyle( SheetData data, StyleEntry style, int col,
            int colSpan )
            throws F1Exception
    {
        // Applies font, colour, border, alignment and number format in that order. It always
        // writes the format back, even when nothing was set, unlike outputNormalData.
        int r = getRow( data );
        int c = getColumn( col );
        int rowSpan = data.getRowSpan( );
        CellFormat cellFormat = sheet.getCellFormat( r, c, r + rowSpan, c
                + colSpan );
        setFontStyle( cellFormat, style );
        setColorStyle( cellFormat, style );
        setBorderStyle( cellFormat, style );
        setAlignStyle( cellFormat, style );
        setNumberFormatStyle( cellFormat, style, data.getDataType( ) );
        cellFormat.setCellFormats( sheet, r, c, r + rowSpan, c + colSpan );
    }

    private void setWrappingText( AlignFormat alignFormat,
            StyleEntry style )
    {
        // The default comes from the context. The style can only turn wrapping off through
        // white-space "nowrap", never turn it on.
        boolean wrapText = this.context.getWrappingText( );
        String whiteSpace = (String)style.getProperty( StyleConstant.WHITE_SPACE );
        if("nowrap".equals( whiteSpace ))
        {
            wrapText = false;
        }
        alignFormat.setWordWrap( wrapText );
    }

    private void setTextIndent( AlignFormat alignFormat,
            StyleEntry style )
    {
        // The CSS text indent is converted to em units using the style's font size. The cast
        // truncates, so 2.7 em becomes an indent of 2.
        float indent = ExcelUtil.convertTextIndentToEM(
                (FloatValue) style.getProperty( StyleConstant.TEXT_INDENT ),
                (Float) style.getProperty( StyleConstant.FONT_SIZE_PROP ) );
        alignFormat.setIndent( (int)indent );
    }

    private void setAlignStyle( CellFormat cellFormat, StyleEntry style )
    {
        String vAlign = (String) style.getProperty( StyleConstant.V_ALIGN_PROP );
        String hAlign = (String) style.getProperty( StyleConstant.H_ALIGN_PROP );
        AlignFormat align = cellFormat.align( );
        // Vertical alignment changes only for "top", "bottom" or "center", ignoring case. Any
        // other value leaves it as it was.
        if ( "top"
                .equalsIgnoreCase( vAlign ) )
        {
            align.setVerticalAlignment( AlignFormat.eVerticalTop );
        }
        else if ( "bottom"
                .equalsIgnoreCase( vAlign ) )
        {
            align.setVerticalAlignment( AlignFormat.eVerticalBottom );

        }
        else if ( "center"
                .equalsIgnoreCase( vAlign ) )
        {
            align.setVerticalAlignment( AlignFormat.eVerticalCenter );
        }
        // "left" and "right" are honoured. Every other value, including null, sets horizontal
        // centering.
        if ( "left"
                .equalsIgnoreCase( hAlign ) )
        {
            align.setHorizontalAlignment( AlignFormat.eHorizontalLeft );
        }
        else if ( "right"
                .equalsIgnoreCase( hAlign ) )
        {
            align.setHorizontalAlignment( AlignFormat.eHorizontalRight );
        }
        else
        {
            align.setHorizontalAlignment( AlignFormat.eHorizontalCenter );
        }
        
        // Wrapping, indent and reading order are applied on every call, after both alignments.
        this.setWrappingText( align, style );
        this.setTextIndent( align, style );
        this.setTextDirection( align, style );
    }

    private void setTextDirection( AlignFormat align, StyleEntry style )
    {
        // Only "ltr" and "rtl" set a reading order. Other or missing directions leave the cell's
        // reading order unchanged.
        String direction = (String)style.getProperty( StyleConstant.DIRECTION_PROP );
        if("ltr".equals( direction ))
        {
            align.setReadingOrder( AlignFormat.eReadingOrderLeftToRight );
        }
        else if("rtl".equals( direction ))
        {
            align.setReadingOrder( AlignFormat.eReadingOrderRightToLeft );
        }
    }

    private void setNumberFormatStyle( CellFormat cellFormat,
            StyleEntry style, int dataType )
    {
        try
        {
            NumberFormat number = cellFormat.number( );
            String format = null;
            switch ( dataType )
            {
                // Date
                case SheetData.DATE :
                    // Dates take whatever the date format property holds as the custom format.
                    // Data types other than DATE and NUMBER get no number format here.
                    format = (String) style.getProperty( StyleConstant.DATE_FORMAT_PROP );
                    number.setCustomFormat( format );
                    break;
                // Number
                case SheetData.NUMBER :
                    NumberFormatValue numberFormat = (NumberFormatValue) style.getProperty( StyleConstant.NUMBER_FORMAT_PROP );
                    format = null;
                    if ( numberFormat != null )
                    {
                        format = numberFormat.getFormat( );
                    }
                    // A null format, the string "null" or an empty string leaves the number format
                    // unset.
                    if ( format != null && !"null".equalsIgnoreCase( format )
                            && !"".equalsIgnoreCase( format ) )
                    {
                    	if( format.equalsIgnoreCase("percent") )
                    	{
                    		number.setCustomFormat( FORMAT_PERCENT + ";-" + FORMAT_PERCENT + ";" + FORMAT_PERCENT);
                    	}
                    	else if( format.equalsIgnoreCase("scientific") )
                    	{
                    		number.setCustomFormat( FORMAT_SCIENTIFIC + ";-" + FORMAT_SCIENTIFIC + ";" + FORMAT_SCIENTIFIC);
                    	}
                    	else if( format.equalsIgnoreCase("Fixed") )
                    	{
                    		number.setCustomFormat( FORMAT_FIXED + ";-" + FORMAT_FIXED + ";" + FORMAT_FIXED);
                    	}
                    	else
                    	{
                    		// A backslash in the format is escaped by doubling it.
                    		format = format.replaceAll( "\\\\", "\\\\\\\\" );
                            // A format already containing a ';' section separator is kept as
                            // given. Otherwise the same pattern serves positive, negative
                            // (prefixed with '-') and zero, so "0.0" becomes "0.0;-0.0;0.0".
                            number.setCustomFormat( format.contains( ";" ) ?
                            		format : format + ";-" + format + ";" + format );
                    	}
                    }
                    break;
            }
        }
        catch ( F1NumberFormatException e )
        {
            // Format errors are only logged, so the cell keeps whatever format it had.
            logger.log( Level.WARNING, e.getMessage( ), e );
        }
        catch ( F1Exception e )
        {
            logger.log( Level.SEVERE, e.getMessage( ), e );
        }
    }

    
    private OfficeColor convertColor( Color color )
    {
        // Null passes through as null. Otherwise the exact RGB is wrapped in a CustomColor, unlike
        // fill and font colours, which are mapped through colorContext.
        if(color ==null) {return null;}
        return new CustomColor( color );
    }

    private BorderFormat.EStyle convertBorderStyle( String style, Integer width )
    {	    
    	// Returns null for a missing style, which makes setBorder skip that side.
    	if(style ==null) {return null;}
        if ( style.equalsIgnoreCase( "Dot" ) )
        {
            return BorderFormat.EStyle.DOTTED;
        }
		if ( style.equalsIgnoreCase( "Dash" ) )
		{
			return BorderFormat.EStyle.DASHED;
		}
		if ( style.equalsIgnoreCase( "Double" ) )
		{
			return BorderFormat.EStyle.DOUBLE;
		}
        // Only "Continuous" looks at the width: 1 gives THIN, 2 gives MEDIUM and 3 gives THICK.
        if ( style.equalsIgnoreCase( "Continuous" ) )
        {
            switch ( width )
            {
                case 1 :
                    return BorderFormat.EStyle.THIN;
                case 2 :
                    return BorderFormat.EStyle.MEDIUM;
                case 3 :
                    return BorderFormat.EStyle.THICK;
                default:
                    break;
            }
        }
		// Any unrecognised style name, and "Continuous" with any other width, falls back to
		// MEDIUM.
		return BorderFormat.EStyle.MEDIUM;
    }

    private void setFontStyle( CellFormat cellFormat, StyleEntry style )
            throws NumberFormatException, InvalidArgumentException, F1Exception
    {
		   Float fontSizeValue = (Float)style.getProperty( StyleConstant.FONT_SIZE_PROP );
		   // A missing font size becomes 0, and the size is then always applied.
		   float fontSize = fontSizeValue==null?0:fontSizeValue.floatValue();
		   String fontFamily = (String) style.getProperty( StyleConstant.FONT_FAMILY_PROP );
		   Color color = (Color) style.getProperty( StyleConstant.COLOR_PROP );
		   boolean italic = getBooleanValue( style,
		      StyleConstant.FONT_STYLE_PROP );
		   boolean bold = getBooleanValue( style, StyleConstant.FONT_WEIGHT_PROP );
		   boolean strike = getBooleanValue( style,
		      StyleConstant.TEXT_LINE_THROUGH_PROP );
		   boolean underLine = getBooleanValue( style,
		      StyleConstant.TEXT_UNDERLINE_PROP );
		   // set font to sheet by name and size

		   FontFormat font = cellFormat.font( );
		   // Bold, italic, strikethrough and underline are only switched on when their property is
		   // true, never switched off. A missing property counts as false.
		   if ( bold )
		   {
		      font.setBold( bold );
		   }
		   if ( italic )
		   {
		      font.setItalic( italic );
		   }
		   if ( strike )
		   {
		      font.setStrikethrough( strike );
		   }
		   if ( underLine )
		   {
		      font.setUnderline( FontFormat.eUnderlineSingle );
		   }
 		   font.setSizePoints( fontSize );
		   // The font name is changed only when the style names a family.
		   if ( fontFamily != null )
		   {
		      font.setName( fontFamily );
		   }

		   // set color
		   if ( color != null )
		   {
		      // The font colour goes through colorContext, the same mapping used for background
		      // fills.
		      int iRGB = colorContext.getXlsColor( color );
		      font.setColor( iRGB );
		   }
    }

    private boolean getBooleanValue( StyleEntry style, int propertyId )
    {
        // The property must hold a Boolean or null, and null reads as false.
        Boolean value = (Boolean) style.getProperty( propertyId );
        if ( value == null )
        {
            return false;
        }
        else
        {
            return value.booleanValue( );
        }

    }

    /**
     * Output content into cell
     * @param data
     * @param col
     * @param colSpan
     * @throws F1Exception 
     */
    private void outputContent( SheetData data, int col, int colSpan )
            throws F1Exception
    {
        // The coordinates here are 0-based cells.
        int type = data.getDataType( );
        int c = getColumn( col );
        int r = getRow( data );
        int rowSpan = data.getRowSpan( );
        Object value = data.getValue( );

        // image data
        if ( type == SheetData.IMAGE )
        {
            ImageData image = (ImageData) data;
            DrawingModel drawingModel = this.bookModel.getDrawing( );
            // The anchor runs from the top-left cell to one column and one row past the span. For
            // example, column 2 (1-based) with colSpan 0 anchors from column 1 to column 2.
            ShapeAnchor shapeAnchor = drawingModel.createShapeAnchor( c, r, c
                    + colSpan + 1, r + rowSpan + 1 );
            shapeAnchor.setPlacementStyle( ShapeAnchor.eMove );

            Drawing drawing = sheet.getDrawing( );
            Shape shape = drawing.addPicture( image.getImageData( ),
                    shapeAnchor );
            Format format = shape.getFormat( );
            PlacementFormat placement = format.placement( );
            // Scaling relative to the original size and the aspect-ratio lock are turned off, so
            // the explicit height and width from the ImageData are used as given.
            placement.setScaleRelativeToOriginalSize( false );
            placement.setLockAspectRatio( false );
            placement.setHeight( image.getImageHeight( ) );
            placement.setWidth( image.getImageWidth( ) );
            // The edited format is written back to the shape.
            shape.setFormat( format );
        }
        else if ( value != null )
        {
            // Null non-image values leave the cell empty.
            outputData( c, r, type, value );
        }
        
    }

    private void outputRoundingData( SheetData data, int col, int colSpan,
            NumberFormatValue numberFormat )
    {
        try
        {
            // When FormulaUtil supports the rounding mode, the cell gets a rounding formula
            // instead of a value. A null formula leaves the cell empty.
            if ( FormulaUtil.isSupported( numberFormat.getRoundingMode( ) ) )
            {
	            int c = getColumn( col );
	            int r = getRow( data );
                String formula = FormulaUtil.getRoundingFormula( data.getValue(), numberFormat );
                if ( formula != null )
                {
                    sheet.setFormula( r, c, formula );
                }
                return;                    
            }
            else if(data.getValue( ) instanceof Number)
            {
                int c = getColumn( col );
                int r = getRow( data );
                Number num = (Number) data.getValue( );
                BigDecimal value = null;
                if ( num instanceof BigDecimal )
                {
                    value = (BigDecimal)num;
                }
                else
                {
                    // Values that are not BigDecimal go through doubleValue, so an Integer 5
                    // becomes 5.0 before scaling.
                    value = BigDecimal.valueOf( num.doubleValue( ) );
                }
                
                RoundingMode roundingMode = numberFormat.getRoundingMode( );               
                // The value is scaled to the format's fraction digits. With 2 digits, 2.345
                // becomes 2.35 under HALF_UP and 2.34 under HALF_EVEN. Any other mode falls back
                // to writing the plain content.
                switch ( roundingMode )
                {
                    case HALF_EVEN :
                        value = value.setScale( numberFormat.getFractionDigits( ),
                                RoundingMode.HALF_EVEN );
                        writeBigDecimalAsDouble(c,r,value);
                        return;
                    case HALF_UP :
                        value = value.setScale( numberFormat.getFractionDigits( ),
                                RoundingMode.HALF_UP );
                        writeBigDecimalAsDouble(c,r,value);
                        return;
                    default :
                        outputContent( data, col, colSpan );
                }
            }
            else
            {
                // Non-numeric values with a rounding format are written unrounded.
                outputContent( data, col, colSpan );
            }
        }
        catch ( F1Exception e )
        {
            // F1Exceptions from the formula or value writes are logged rather than thrown.
            logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
        }        
    }

    private void writeBigDecimalAsDouble( int col, int row, BigDecimal value )
            throws F1Exception
    {
        double d = value.doubleValue( );
        // A value beyond the double range is written as its decimal text with a warning. For
        // example, 1E400 becomes the text "1E+400".
        if( d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY )
        {
            String s = value.toString( );
            sheet.setEntry( row, col, s );
            logger.log( Level.WARNING, "The value \"{0}\" exceeds the range of Double.", s );
            return;
        }
        sheet.setNumber( row, col, d );
    }

    /**
     * Output data into cell
     * @param col
     * @param row
     * @param type  CELL type
     * @param value  
     */
    public void outputData( int col, int row, int type, Object value )
    {
        // col and row are 0-based cells here.
        if ( value == null )
        {
            return;
        }
        try
        {
            if ( type == SheetData.NUMBER )
            {
                try
                {
                    if ( value instanceof Double )
                    {
                        Double d = (Double) value;
                        // A NaN Double becomes the formula 0/0, and either infinity becomes 1/0.
                        // The cell therefore holds a division-by-zero formula instead of a number.
                        if ( Double.isNaN( d.doubleValue( ) ) )
                        {
                            sheet.setFormula( row, col, "0/0" );
                        }
                        else if ( Double.isInfinite( d.doubleValue( ) ) )
                        {
                            sheet.setFormula( row, col, "1/0" );
                        }
                        else
                        {
                            sheet.setNumber( row, col, d.doubleValue( ) );
                        }
                    }
                    else if( value instanceof BigDecimal )
                    {
                        BigDecimal v = (BigDecimal) value;
                        double d = v.doubleValue( );
                        if( d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY )
                        {
                            String s = v.toString( );
                            sheet.setEntry( row, col, s );
                            // The doubled quote is needed because the logging framework formats
                            // messages that take parameters with MessageFormat, where a single
                            // quote is an escape character.
                            logger.log( Level.WARNING, "The value \"{0}\" exceeds the range of Double. If it is used in formula/chart, the formula or chart won''t be displayed correctly.", s );
                        }
                        else
                        {
                            sheet.setNumber( row, col, d );
                        }
                    }
                    else
                    {
                        // Other numeric values are parsed from their text. If parsing fails, the
                        // catch writes the raw text instead.
                        sheet.setNumber( row, col, Double.parseDouble( value.toString( ) ) );
                    }
                }
                catch ( NumberFormatException e )
                {
                    sheet.setEntry( row, col, value.toString( ) );
                }
            }
            else if ( type == SheetData.DATE )
            {
                // Dates not after dateZero are written as an empty entry. The value must be a
                // Date, because it is cast.
                if ( !dateZero.before( (Date) value ) )
                {
                    sheet.setEntry( row, col, "" );
                }
                else
                {
                    double dDate = DateTime.getExcelTime( getTime( value ) );
                    sheet.setNumber( row, col, dDate );
                    CellFormat cf = sheet.getCellFormat( row, col, row, col );
                    // A serial number with no fraction gets a date-only format, and a fractional
                    // one includes the time. For example, 44000.0 uses "mm/dd/yy", while 44000.5
                    // adds hh:MM:ss.
                    if ( ( (int) dDate - dDate ) == 0 )
                    {
                        cf.setValueFormat( "mm/dd/yy" );
                    }
                    else
                    {
                        cf.setValueFormat( "mm/dd/yy hh:MM:ss" );
                    }
                    cf.setCellFormats( sheet, row, col, row, col );
                }
            }
            else if ( type == SheetData.STRING )
            {
                // Long text is truncated to fit into a cell.
                String txt = ExcelUtil.truncateCellText( value.toString( ) );
                sheet.setText( row, col, txt );
            }
            else
            {
                // Types other than number, date and string are written with setEntry using their
                // string form.
                sheet.setEntry( row, col, value.toString( ) );
            }
        }
        catch ( F1Exception e )
        {
            // A write failure is only logged, so the cell may stay empty.
            logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
        }
    }

    @Override
    public void outputData( int col, int row, int colSpan, int rowSpan, int type, Object value, Color color )
    {
        // The value goes into the top-left cell first. The range is then always merged, even with
        // both spans at 0, and coloured with the exact RGB of color.
        this.outputData( col, row, type, value );
        try
        {
            CellFormat cellFormat = sheet.getCellFormat( row,
                    col,
                    row + rowSpan,
                    col + colSpan );
            cellFormat.align( ).setMergeCells( true );

            FontFormat font = cellFormat.font( );
            // A null color passes null as the text colour.
            font.setTextColor( convertColor( color ) );
            
            cellFormat
                    .setCellFormats( sheet, row, col, row + rowSpan, col + colSpan );
        }
        catch ( F1Exception e )
        {
            logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
        }
    }

    @Override
    public void setFormula( int row, int column, String formula )
    {
        try
        {
            // Any exception, including runtime ones, is logged, so a bad formula leaves the cell
            // unset.
            sheet.setFormula( row, column, formula );
        }
        catch ( Exception e )
        {
            logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
        }
    }

    public void start( IReportContent report, Map<StyleEntry, Integer> styleMap,
            HashMap<String, BookmarkDef> bookmarkList ) throws IOException
    {
        try
        {
            
            // The bookmarks are stored before the workbook is built, ready for end.
            this.bookmarkList = bookmarkList;
            initializeWorkbook( );
			writeDocumentProperties( report );
        }
        catch ( F1Exception e )
        {
            // F1Exceptions are logged, not thrown, so start returns normally.
            logger.log( Level.SEVERE, e.getDescription( ), e );
        }

    }

	private void writeDocumentProperties( IReportContent reportContent )
			throws F1Exception
	{
		if ( reportContent != null )
		{
			reportContent.getDesign( ).getReportDesign( );
		}
	}

	private void initializeWorkbook( )
    {
        // The null check makes initialisation happen once, however many start or startSheet calls
        // occur.
        if ( this.bookModel == null )
        {
            this.doc = createDocument( );
            // The document lock is taken before the JBook is built, and the JBook lock after
            // initWorkbook. end releases them in reverse order.
            this.doc.getLock( );
            this.bookModel = new JBook( this.doc );
            try
            {
                this.bookModel.initWorkbook( );
                this.bookModel.getLock( );
                book = this.bookModel.getBook( );
                // Pivot size validation is switched off for the whole book before any pivot table
                // is generated.
                this.book.getPivotGroup( ).setEnablePivotSizeValidation( false );
                // The current sheet starts as the sheet the fresh workbook has selected. The first
                // createSheet reuses it.
                sheet = this.book.getSheet( this.bookModel.getSheet( ) );
                // set RTL
                isRTLSheet = this.context.isRTL( );
                
                // colorContext maps colours against this JBook, so the fill and font styling
                // depend on it being set here.
                this.colorContext = new XlsColorContext(bookModel);
            }
            catch ( Exception e )
            {
                logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
            }
        }
    }

    public void startRow( double rowHeight )
    {
        // A negative height, such as the -1 passed by startRow(), changes nothing and does not
        // advance rowIndex.
        if(rowHeight < 0)
        {
            return;
        }
        try
        {
            if(rowHeight == 0)
            {
                // The target row is shifted by rowOffsetByPivotTable. A height of 0 asks for
                // automatic height.
                this.bookModel.setRowHeightAutomatic( rowIndex + rowOffsetByPivotTable, true );
            }
            else
            {
                // Points are converted with ExcelUtil.PT_TWIPS and truncated to an int.
                this.bookModel.setRowHeight( rowIndex + rowOffsetByPivotTable, (int) ( rowHeight * ExcelUtil.PT_TWIPS ) );
            }
        }
        catch ( F1Exception e )
        {
            logger.log( Level.SEVERE, e.getDescription( ), e );
        }
        // rowIndex advances even when setting the height failed, so later rows keep their
        // positions.
        rowIndex++;
    }

    /**
     * Start a new sheet.
     * @param coordinates The coordinates for each column of this sheet.
     * @param pageHeader The page header for print.
     * @param pageFooter The page footer for print.
     * @param name The sheet name.
     */
    @Override
    public void startSheet( double[] coordinates, String pageHeader,
            String pageFooter, String name ) throws IOException
    {
        // Unlike startSheet(name, visible), this overload also increments layoutSheetIndex and
        // applies right-to-left and the print header and footer to the new sheet.
        super.startSheet( coordinates, pageHeader, pageFooter, name );
        initializeWorkbook( );
        try
        {
            createSheet( name );
            layoutSheetIndex++;
            this.bookModel.setRightToLeft( isRTLSheet );
            this.bookModel.setPrintHeader( pageHeader );
            this.bookModel.setPrintFooter( pageFooter );
        }
        catch ( F1Exception e )
        {
            logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
        }
    }
    
    private void createSheet( String name, boolean visible )
        throws SelectionException, com.f1j.ss.AccessDeniedException, F1Exception
    {
        if ( !this.isFirstSheet )
        {
            // Later sheets are inserted and then moved to position layoutSheetIndex + 1. For
            // example, with layoutSheetIndex 0 the new sheet goes to index 1.
            bookModel.insertSheet( );
            sheet = book.getSheet( bookModel.getSheet( ) );
            book.moveSheet( this.layoutSheetIndex + 1, bookModel
                    .getBookView( ) );
        }
        // Each new sheet starts row counting from 0 for startRow.
        this.rowIndex = 0;
        if ( name != null )
        {
            sheet.setName( name );
        }

		// Hiding needs all of these: the sheet is not visible, is not the first sheet, and the
		// context hides data sheets. isFirstSheet is still read with its old value here because it
		// is cleared only afterwards.
		if ( !visible && !isFirstSheet && context.isHideDataSheets( ) )
		{
			sheet.setHiddenState( (short) 1 );
		}

        this.isFirstSheet = false;
    }

    private void createSheet( String name )
    throws SelectionException, com.f1j.ss.AccessDeniedException, F1Exception
    {
    	createSheet( name, true );
    }

    /**
     * End a sheet
     */
    public void endSheet( )
    {
        // Passes null widths and orientation, so the sheet gets portrait printing and zero margins
        // apart from the header and footer heights. The paper size is whatever getIndex maps for 0
        // by 0, with A4 as the fallback.
        this.endSheet( null, null, 0, 0, 0, 0, 0, 0 );
    }

    /**
     * Start a row.
     */
    public void startRow( )
    {
        // Passes -1, which startRow(double) treats as "do nothing".
        this.startRow( -1 );
    }
    
    /**
     * Start a new sheet.
     * @param name
     * @throws IOException if unable to write to the output stream
     */
	@Override
	public void startSheet( String name, boolean visible )
			throws IOException
	{
        // This path neither increments layoutSheetIndex nor sets right-to-left or print headers.
        // writePivotChart reaches it through startSheet(name).
        super.startSheet( name );
        initializeWorkbook( );
        try
        {
			createSheet( name, visible );
        }
        catch ( F1Exception e )
        {
            logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
        }
    }

    @Override
    public void startSheet( String name ) throws IOException
    {
    	startSheet( name, true );
    }

    @Override
    protected void defineName( String name, String cells )
    {
        try
        {
            // A name that cannot be defined is logged as a warning, and the remaining names are
            // still processed.
            bookModel.setDefinedName( name, cells );
        }
        catch ( F1Exception e )
        {
            logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
        }
    }

    @Override
    protected int getCurrentSheet( )
    {
        // endSheet passes this number straight back to setSheet(int).
        return sheet.getSheetNumber( );
    }

    @Override
    protected void setSheet( int index )
    {
        try
        {
            // bookModel is selected first. If that throws, the sheet field keeps its old value, so
            // the two stay in step.
            bookModel.setSheet( index );
            sheet = book.getSheet( index );
        }
        catch ( F1Exception e )
        {
            logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
        }
    }

    @Override
    protected String getSheetName( int index )
    {
        try
        {
            // The index is 1-based here, so index 1 reads the name of sheet 0.
            return bookModel.getSheetName( index - 1 );
        }
        catch ( F1Exception e )
        {
           // Any library failure is reported as an IllegalArgumentException carrying the 1-based
           // index the caller passed.
           throw new IllegalArgumentException( "Invalid sheet index : " + index );
        }
    }

    @Override
    public void setDateFormat(int rowIndex, int columnIndex, int rowCount,
            int columnCount, String format)
    {
        try
        {           
            // Coordinates are 0-based cells. The end is start plus count, the same convention as
            // the span-based ranges elsewhere in this class.
            int endRow = rowIndex + rowCount;
            int endCol = columnIndex + columnCount;
            CellFormat cellFormat = sheet.getCellFormat( rowIndex, columnIndex,
                    endRow, endCol );
            cellFormat.setValueFormat( format );
            cellFormat.setCellFormats( sheet, rowIndex, columnIndex,
                    endRow, endCol );           
        }
        catch ( F1Exception e )
        {
            logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
        }
    }

    private Document createDocument( )
    {
        // The library Group uses the context locale.
        Group group = new Group( this.context.getLocale( ).toLocale( ) );
        Document document = DocumentHelper.create( group,
                new ApplicationContext( )
                {

                    @Override
                    protected File getTempDirectory( )
                    {
                        // Temporary files the spreadsheet library needs are placed in the
                        // context's temp directory rather than the library's default.
                        return new File( XlsEspreadsheetWriter.this.context.getTempFileDir( ) );
                    }
                } );
        return document;
    }
    
    
}
