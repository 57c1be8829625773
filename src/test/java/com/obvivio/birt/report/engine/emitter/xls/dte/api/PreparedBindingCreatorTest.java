package com.obvivio.birt.report.engine.emitter.xls.dte.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.junit.Test;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.DataSheetResultSetView;

public class PreparedBindingCreatorTest
{

	/**
	 * An expression that also carries the text it was written in. BIRT 4.4.2's own expressions do
	 * not; the class must be public for the text to be read.
	 */
	public static class WrittenExpression extends ScriptExpression
	{

		private final String originalText;

		public WrittenExpression( String script, String originalText )
		{
			super( script );
			this.originalText = originalText;
		}

		public String getOriginalText( )
		{
			return originalText;
		}
	}

	/**
	 * A computed column becomes a formula over the cells it reads only when its expression carries
	 * its original text and that text converts; otherwise it keeps its value.
	 */
	@Test
	public void writtenComputedColumnsBecomeFormulasWhereTheyConvert( ) throws BirtException
	{
		QueryDefinition query = new QueryDefinition( );
		add( query, "amount", new ScriptExpression( "dataSetRow[\"amount\"]" ) );
		add( query, "region", new ScriptExpression( "dataSetRow[\"region\"]" ) );
		// This expression carries no original text, so create gives null.
		add( query, "third", new ScriptExpression( "Math.round(row[\"amount\"] / 3)" ) );
		// The formula is built from the original text, not from the script. Each operand is
		// wrapped in parentheses, and ROUND gets 0 digits.
		add( query, "rounded", new WrittenExpression( "Math.round(row[\"amount\"] / 3)",
				"ROUND(row[\"amount\"] / 3)" ) );
		add( query, "renamed", new WrittenExpression( "row[\"region\"].replace(\"E\", \"W\")",
				"SUBSTITUTE(row[\"region\"], \"E\", \"W\")" ) );
		add( query, "copied", new WrittenExpression( "dataSetRow[\"amount\"]",
				"dataSetRow[\"amount\"]" ) );
		// In this 5-row view "amount" is column A. Result row 1 sits under the header on sheet row
		// 3, as in DS1!$A$3.
		ResultSetView view = new DataSheetResultSetView( "query", 5,
				Arrays.asList( "amount", "region" ), "DS1", null );

		assertNull( PreparedBindingCreator.create( "third", query ) );

		IPreparedBinding rounded = PreparedBindingCreator.create( "rounded", query );
		// Only the bindings the text reads are listed, here just "amount".
		assertArrayEquals( new String[]{ "amount" }, rounded.getReferenceBindingNames( ) );
		assertEquals( "ROUND((DS1!$A$3)/(3), 0)", rounded.getExcelFormula( view, 1 )
				.getFormulaText( ) );

		// A binding whose text does not convert is still created, but it gives no formula.
		assertNull( PreparedBindingCreator.create( "renamed", query ).getExcelFormula( view, 1 ) );
		// Text that reads dataSetRow instead of a row binding gives no formula either.
		assertNull( PreparedBindingCreator.create( "copied", query ).getExcelFormula( view, 1 ) );
	}

	/**
	 * A date column that has no cell in the view gives no formula, not one over "null".
	 */
	@Test
	public void dateColumnWithoutACellGivesNoFormula( ) throws BirtException
	{
		QueryDefinition query = new QueryDefinition( );
		Binding sold = new Binding( "sold", new ScriptExpression( "dataSetRow[\"sold\"]" ) );
		// "sold" is a date binding, and the view's only column is "amount", so it has no cell.
		sold.setDataType( DataType.DATE_TYPE );
		query.addBinding( sold );
		add( query, "soldText", new WrittenExpression( "row[\"sold\"]", "row[\"sold\"]" ) );
		ResultSetView view = new DataSheetResultSetView( "query", 5,
				Arrays.asList( "amount" ), "DS1", null );

		assertNull( PreparedBindingCreator.create( "soldText", query ).getExcelFormula( view, 1 ) );
	}

	private static void add( QueryDefinition query, String name, ScriptExpression expression )
			throws BirtException
	{
		query.addBinding( new Binding( name, expression ) );
	}
}
