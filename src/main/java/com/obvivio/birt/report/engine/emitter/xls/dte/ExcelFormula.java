package com.obvivio.birt.report.engine.emitter.xls.dte;

import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;

//@formatter:off
/**
 * 
 * This class defines the concept of a formula in Excel worksheet.</br></br>
 * 
 * @see com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula
 */
//@formatter:on

public class ExcelFormula implements IExcelFormula
{

	/**
	 * Stored without the leading "=".
	 */
	private String formulaText;

	/**
	 * Set only by the constructor. CountDistinctFormulaCreator passes true because its IF applies
	 * to every cell of a range.
	 */
	private boolean isArrayFormula;

	//@formatter:off
	/**
	 * Constructs a new ExcelFormula object using the specified formula and the default value
	 * for the second parameter, which is "false".</br></br>
	 * 
	 * @param formulaText
	 *            The formula text for this type of Excel worksheet formula.
	 */
	//@formatter:on

	public ExcelFormula( String formulaText )
	{
		// Creates a plain (non-array) formula.
		this( formulaText, false );
	}

	//@formatter:off
	/**
	 * Constructs a new ExcelFormula object using the specified formula text and whether
	 * this formula is an array-formula, as indicated by the specified Boolean value.</br></br>
	 * 
	 * @param formulaText
	 *            The formula text for this type of Excel worksheet formula.
	 * @param isArrayFormula
	 *            "true" if this formula is an array-formula, otherwise "false".
	 */
	//@formatter:on

	public ExcelFormula( String formulaText, boolean isArrayFormula )
	{
		this.formulaText = formulaText;
		this.isArrayFormula = isArrayFormula;
	}

	//@formatter:off
	/**
	 * Gets the text of a formula without the leading "=" sign.</br></br>
	 * 
	 * @return The text of the formula from the worksheet.
	 */
	//@formatter:on

	public String getFormulaText( )
	{
		return formulaText;
	}

	//@formatter:off
	/**
	 * Indicates whether this formula is an array-formula.</br></br>
	 * 
	 * @return true if this formula is an array-formula, otherwise false.
	 */
	//@formatter:on
	
	public boolean isArrayFormula( )
	{
		return isArrayFormula;
	}

}
