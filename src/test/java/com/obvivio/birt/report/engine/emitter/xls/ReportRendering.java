package com.obvivio.birt.report.engine.emitter.xls;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.RenderOption;

import static org.junit.Assert.assertTrue;

/**
 * Renders a design through the BIRT engine to output format "xls", as a program that embeds
 * BIRT does, and reads the workbook back with POI.
 */
public final class ReportRendering
{

	/**
	 * One engine serves the whole test JVM. It is created on first use and never shut down.
	 */
	private static IReportEngine engine;

	private ReportRendering( )
	{
	}

	/**
	 * @param design
	 *            a design under src/test/resources, or a path relative to the project root
	 * @param options
	 *            the render options (excelRenderOption.*), or null
	 */
	public static HSSFWorkbook render( String design, Map<String, Object> options )
			throws Exception
	{
		return render( design, options, null );
	}

	/**
	 * @param parameters
	 *            the report parameters' values, or null
	 */
	public static HSSFWorkbook render( String design, Map<String, Object> options,
			Map<String, Object> parameters ) throws Exception
	{
		// With basedir set, the design is resolved against that directory's parent. Without it,
		// new File(".").getParentFile() is null, and the design resolves against the working
		// directory.
		File root = new File( System.getProperty( "basedir", "." ) ).getParentFile( );
		File file = new File( root, design );
		// The given path is tried first, then the same path under src/test/resources.
		if ( !file.exists( ) )
		{
			file = new File( root, "src/test/resources/" + design );
		}
		File out = File.createTempFile( "report", ".xls" );
		// The file is removed when the JVM exits; the workbook is read into memory before that.
		out.deleteOnExit( );
		IRunAndRenderTask task = getEngine( ).createRunAndRenderTask(
				getEngine( ).openReportDesign( file.getPath( ) ) );
		if ( parameters != null )
		{
			task.setParameterValues( parameters );
		}
		RenderOption option = new RenderOption( );
		option.setOutputFormat( "xls" );
		option.setOutputFileName( out.getPath( ) );
		if ( options != null )
		{
			for ( Map.Entry<String, Object> entry : options.entrySet( ) )
			{
				option.setOption( entry.getKey( ), entry.getValue( ) );
			}
		}
		task.setRenderOption( option );
		task.run( );
		// Errors the task collects do not throw, so they are asserted here, with the list as the
		// message.
		assertTrue( task.getErrors( ).toString( ), task.getErrors( ).isEmpty( ) );
		task.close( );
		InputStream in = new FileInputStream( out );
		try
		{
			return new HSSFWorkbook( in );
		}
		finally
		{
			in.close( );
		}
	}

	/**
	 * @return the row's cells as text, blanks left out: "a, 1.0, b"
	 */
	public static String text( Row row )
	{
		StringBuilder text = new StringBuilder( );
		for ( Cell cell : row )
		{
			// Every type other than string or blank is read as a number, so a formula cell gives
			// its cached numeric result, e.g. 1.0.
			String value = cell.getCellType( ) == Cell.CELL_TYPE_STRING ? cell
					.getStringCellValue( ) : cell.getCellType( ) == Cell.CELL_TYPE_BLANK ? null
					: String.valueOf( cell.getNumericCellValue( ) );
			if ( value != null )
			{
				text.append( text.length( ) > 0 ? ", " : "" ).append( value );
			}
		}
		return text.toString( );
	}

	/**
	 * Synchronized so that tests running in parallel start the platform and engine only once.
	 */
	private static synchronized IReportEngine getEngine( ) throws Exception
	{
		if ( engine == null )
		{
			EngineConfig config = new EngineConfig( );
			Platform.startup( config );
			IReportEngineFactory factory = (IReportEngineFactory) Platform
					.createFactoryObject( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY );
			engine = factory.createReportEngine( config );
		}
		return engine;
	}
}
