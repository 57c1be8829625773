/*
 * Holds the Excel worksheet function names that the formula creators write before the opening
 * parenthesis, so SUM becomes SUM(range). The class has only constants and a private constructor,
 * so it cannot be instantiated.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte;

public class ExcelFormulaKeywords
{

	// avoid create instance
	private ExcelFormulaKeywords( )
	{
	}

	public static final String SUM = "SUM";
	public static final String STDEVA = "STDEVA";
	public static final String VARA = "VARA";
	public static final String MODE = "MODE";
	public static final String MEDIAN = "MEDIAN";
	public static final String MAXA = "MAXA";
	public static final String MINA = "MINA";
	public static final String MIN = "MIN";
	public static final String AVERAGE = "AVERAGE";
	public static final String COUNTA = "COUNTA";
	public static final String COUNT = "COUNT";
	/**
	 * IF and COUNTIF are not mapped from one aggregation directly; CountDistinctFormulaCreator
	 * nests them inside SUM.
	 */
	public static final String IF = "IF";
	public static final String COUNTIF = "COUNTIF";
	public static final String RANK = "RANK";
	public static final String PERCENTRANK = "PERCENTRANK";
	public static final String PERCENTILE = "PERCENTILE";
	public static final String QUARTILE = "QUARTILE";
	public static final String IRR = "IRR";
	public static final String MIRR = "MIRR";
	public static final String NPV = "NPV";
}
