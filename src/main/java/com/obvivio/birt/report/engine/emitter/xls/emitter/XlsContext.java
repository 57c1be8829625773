package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.writer.XlsEspreadsheetWriter;
import com.obvivio.birt.report.engine.emitter.xls.writer.XlsWriter;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelContext;

public class XlsContext extends ExcelContext
{

	private boolean enablePivotTable = true;

	/**
	 * Data sheet numbering starts at 1.
	 */
	private int dataSheetIndex = 1;

	private XlsWriter writer;

	private boolean autoFitPivotTable = true;

	private boolean hideDataSheets = true;

	private boolean enableLiveFormula = true;

	public XlsContext( )
	{
	}

	@Override
	public void initialize( IEmitterServices service ) throws EngineException
	{
		super.initialize( service );
		IRenderOption renderOption = service.getRenderOption( );
		// Defaults when an option is absent: pivot tables and auto-fit are on, charts as images is
		// off, and data sheets are hidden.
		boolean enablePivotTable = getBooleanOption( renderOption,
				"excelRenderOption.EnablePivotTable", //$NON-NLS-1$
				true );
		boolean autoFitPivotTable = getBooleanOption( renderOption,
				"excelRenderOption.AutoFitPivotTable", //$NON-NLS-1$
				true );
		setEnablePivotTable( enablePivotTable );
		setAutoFitPivotTable( autoFitPivotTable );
		boolean exportChartsAsImages = getBooleanOption( renderOption,
				"excelRenderOption.ExportChartsAsImages", //$NON-NLS-1$
				false );
		String supportedImageFormats = "PNG;GIF;JPG;BMP;"; //$NON-NLS-1$

		// Unless charts are exported as images, XLS and the output format are added. For output
		// format xls this gives "PNG;GIF;JPG;BMP;XLS;xls;".
		supportedImageFormats += ( exportChartsAsImages ? "" //$NON-NLS-1$
				: "XLS;" + renderOption.getOutputFormat( ) + ";" );//$NON-NLS-1$ //$NON-NLS-2$

		renderOption.setSupportedImageFormats( supportedImageFormats );
		// Pagination is on exactly when multiple sheets are enabled.
		renderOption.setOption( "htmlPagination", isEnableMultipleSheet( ) ); //$NON-NLS-1$
		// Images are always kept, whatever the base initialization set.
		this.setIgnoreImage( false );
		hideDataSheets = getBooleanOption( renderOption,
				"excelRenderOption.hideDataSheets", //$NON-NLS-1$
				true );
		enableLiveFormula = getBooleanOption( renderOption,
				"excelRenderOption.EnableLiveFormula", //$NON-NLS-1$
				true );

	}

	public boolean isEnablePivotTable( )
	{
		return enablePivotTable;
	}

	public void setEnablePivotTable( boolean enablePivotTable )
	{
		this.enablePivotTable = enablePivotTable;
	}

	/**
	 * Each call returns the current index and then advances it (1, 2, 3...), so calling it just to
	 * read the value uses up a number.
	 */
	public int nextDataSheetIndex( )
	{
		return dataSheetIndex++;
	}

	public void setWriter( XlsWriter writer )
	{
		this.writer = writer;
	}

	public XlsWriter getWriter( )
	{
		return writer;
	}

	public boolean isAutoFitPivotTable( )
	{
		return autoFitPivotTable;
	}

	public void setAutoFitPivotTable( boolean autoFitPivotTable )
	{
		this.autoFitPivotTable = autoFitPivotTable;
	}

	public boolean isHideDataSheets( )
	{
		return hideDataSheets;
	}

	public boolean isEnableLiveFormula( )
	{
		return enableLiveFormula;
	}

	/**
	 * A Boolean option is taken as given and a String one as "true" or "false"; an absent or
	 * other value gives the default.
	 */
	private static boolean getBooleanOption( IRenderOption renderOption,
			String name, boolean defaultValue )
	{
		Object value = renderOption.getOption( name );
		if ( value instanceof Boolean )
		{
			return (Boolean) value;
		}
		if ( value instanceof String )
		{
			return "true".equalsIgnoreCase( (String) value ); //$NON-NLS-1$
		}
		return defaultValue;
	}

	public boolean isXls( )
	{
		// True only for the xls writer itself, not for subclasses. The writer must be set before
		// this is called.
		return writer.getClass( ) == XlsEspreadsheetWriter.class;
	}
}
