package com.obvivio.birt.report.engine.emitter.xls.emitter;

/**
 * A data cell held back by the layout engine (a chart or a formula cell) together with the sheet
 * and the columns it is written to once every page is out.
 */
public class LiveData
{

	private final XlsData data;

	private final String sheet;

	private final int column;

	private final int columnSpan;

	/**
	 * All fields are final and are set only here; the data object is held by reference, not
	 * copied.
	 */
	public LiveData( XlsData data, String sheet, int column, int columnSpan )
	{
		this.data = data;
		this.sheet = sheet;
		this.column = column;
		this.columnSpan = columnSpan;
	}

	public XlsData getData( )
	{
		return data;
	}

	public String getSheet( )
	{
		return sheet;
	}

	public int getColumn( )
	{
		return column;
	}

	public int getColumnSpan( )
	{
		return columnSpan;
	}
}
